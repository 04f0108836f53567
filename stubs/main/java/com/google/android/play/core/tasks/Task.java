// Stand-in for Play Core 1.x tasks (stubs/, not the real SDK): a task that is already complete with its result.
// Listeners are posted to the main Looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<ResultT> {
    private final ResultT result;

    Task(ResultT result) {
        this.result = result;
    }

    /** Every stand-in task completes with a result (see Tasks.forResult). */
    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
