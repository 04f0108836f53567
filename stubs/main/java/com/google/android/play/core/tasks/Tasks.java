// Stand-in for Play Core 1.x tasks (stubs/, not the real SDK): makes completed tasks for the other stand-ins.
package com.google.android.play.core.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<>(result);
    }
}
