// Stand-in for the Facebook SDK's CallbackManagerImpl (stubs/, not the real SDK): hands activity
// results on to the callbacks registered by request code (LoginManager's and GameRequestDialog's).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackManagerImpl implements CallbackManager {
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /** Every manager made since the last FacebookStandIn.resetForTests(). */
    static final List<CallbackManagerImpl> created = new CopyOnWriteArrayList<>();

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    CallbackManagerImpl() {
        created.add(this);
    }

    /** A later callback for the same request code replaces the earlier one. */
    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    /** Used by the stand-in's login and game-request dialog, which open no activity: hands its result to every CallbackManager made. */
    public static void deliver(int requestCode, int resultCode, Intent data) {
        for (CallbackManagerImpl manager : created) {
            manager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
