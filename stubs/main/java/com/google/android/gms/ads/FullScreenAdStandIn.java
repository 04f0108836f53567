// Stand-in helper (stubs/, not in the Google Mobile Ads SDK): the load and show that InterstitialAd
// and RewardedAd share. No network.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Function;

public abstract class FullScreenAdStandIn {
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback contentCallback;
    private OnPaidEventListener paidEventListener;
    private boolean shown = false;

    protected FullScreenAdStandIn(String adUnitId) {
        responseInfo = new ResponseInfo(adUnitId);
    }

    /**
     * Loads for a non-empty unit id and fails for an empty one. The callback is called later on the
     * main looper.
     */
    protected static <AdT> void loadOnMainLooper(final String adUnitId, final Function<String, AdT> create, final AdLoadCallback<AdT> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: empty ad unit id."));
                } else {
                    // Any non-empty unit id loads here, unlike the SDK, where a load can also fail
                    // for lack of fill or a network error.
                    callback.onAdLoaded(create.apply(adUnitId));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    /**
     * Runs the whole show at once, on the calling thread: shown, impression, paid event (zero
     * value: nothing is paid), the reward when there is one and dismissed. An ad can be shown only
     * once.
     */
    protected void play(Runnable reward) {
        final FullScreenContentCallback callback = contentCallback;
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (paidEventListener != null) {
            paidEventListener.onPaidEvent(new AdValue(0, "USD", 0));
        }
        if (reward != null) {
            reward.run();
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
