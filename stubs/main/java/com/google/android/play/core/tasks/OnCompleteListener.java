// Stand-in for Play Core 1.x tasks (stubs/, not the real SDK): completion callback.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
