// Stand-in for Firebase Analytics (stubs/, not the real SDK): keeps the user properties, events and user id
// it is given, in memory, so tests can read them. Nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<>();
    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** A null value removes the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Names and parameters are kept as given, without the checks Firebase makes on name length
        // and characters.
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    // ---- test hooks ----

    public synchronized Map<String, String> getUserPropertiesForTests() {
        return Collections.unmodifiableMap(new HashMap<>(userProperties));
    }

    /** Logged events in order: first = event name, second = a copy of its parameters (may be null). */
    public synchronized List<Pair<String, Bundle>> getEventsForTests() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized String getUserIdForTests() {
        return userId;
    }

    public static synchronized void resetForTests() {
        instance = null;
    }
}
