// Stand-in for Firebase Cloud Messaging (stubs/, not the real SDK): the token is a random UUID made once for
// this installation and kept in a SharedPreferences file of the app, so it stays the same until the app's data
// is cleared. No server is contacted.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String PREFS_NAME = "com.google.firebase.messaging.standin";
    private static final String TOKEN_KEY = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Throws IllegalStateException when FirebaseApp.initializeApp has not run. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(TOKEN_KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(TOKEN_KEY, token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
