// Stand-in for Google Play services tasks (stubs/, not the real SDK): a task that is already complete, with a
// result or an exception. Listeners are posted to the main Looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            // A plain RuntimeException, whereas the SDK throws its subclass
            // RuntimeExecutionException.
            throw new RuntimeException("Task failed", exception);
        }
        return result;
    }

    /** Throws the task's exception when it is an X; any other failure is thrown as a RuntimeException. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
