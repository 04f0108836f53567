// Stand-in for Play Core in-app review (stubs/, not the real SDK): a request gives a ReviewInfo and a launch
// completes at once; launches are counted so tests can read them. No review UI is shown.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

public final class ReviewManager {
    private static int launchCount;

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        // Always succeeds, whereas the Play service can fail the request.
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (reviewInfo == null) {
            throw new NullPointerException("reviewInfo");
        }
        synchronized (ReviewManager.class) {
            launchCount++;
        }
        return Tasks.forResult(null);
    }

    // ---- test hooks ----

    public static synchronized int getLaunchCountForTests() {
        return launchCount;
    }

    public static synchronized void resetForTests() {
        launchCount = 0;
    }
}
