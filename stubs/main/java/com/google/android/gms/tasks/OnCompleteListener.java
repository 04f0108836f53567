// Stand-in for Google Play services tasks (stubs/, not the real SDK): completion callback.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
