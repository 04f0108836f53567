// Stand-in for Firebase Crashlytics (stubs/, not the real SDK): keeps the user id and custom keys it is given,
// in memory, so tests can read them. Nothing is sent anywhere.
package com.google.firebase.crashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new HashMap<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setCustomKey(String key, String value) {
        // Any number of keys and any value length are kept, whereas Crashlytics caps the number of
        // keys and truncates long values.
        customKeys.put(key, value);
    }

    // ---- test hooks ----

    public synchronized String getUserIdForTests() {
        return userId;
    }

    public synchronized Map<String, String> getCustomKeysForTests() {
        return Collections.unmodifiableMap(new HashMap<>(customKeys));
    }

    public static synchronized void resetForTests() {
        instance = null;
    }
}
