/*
 * Holds a Context and a SessionInitiator given at construction and implements the app-deletion
 * lifecycle callback, whose body is empty, so deleting an app triggers nothing here.
 */
package com.google.firebase.sessions;

import android.content.Context;

import com.google.firebase.FirebaseAppLifecycleListener;
import com.google.firebase.FirebaseOptions;

public final class FirebaseSessionsLifecycleListener implements
        FirebaseAppLifecycleListener {

    public final Context context;

    public final SessionInitiator initiator;

    public FirebaseSessionsLifecycleListener(
            Context context,
            SessionInitiator initiator) {
        this.context = context;
        this.initiator = initiator;
    }

    @Override
    public void onDeleted(String name, FirebaseOptions options) {
    }
}
