// Stand-in for the Adjust SDK: the static Adjust API (stubs/, not the real SDK). It keeps the
// config, session callback parameters, push token and tracked events in memory so tests can read
// them. Nothing is sent anywhere, so sessions and deep links have no effect and there is never an
// Adjust device id.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Public, with a public static appWillOpenUrl, because AdSystem reaches it by reflection. */
public class Adjust {
    private static AdjustConfig config = null;
    private static String pushToken = null;
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    private Adjust() {
    }

    /** The first call starts the SDK; later calls are ignored. */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config == null) {
            config = adjustConfig;
        }
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static synchronized void removeSessionCallbackParameter(String key) {
        sessionCallbackParameters.remove(key);
    }

    public static synchronized void setPushToken(String token, Context context) {
        pushToken = token;
    }

    /** Always null: the id comes from Adjust's servers. */
    public static String getAdid() {
        return null;
    }

    public static String getSdkVersion() {
        // A fixed string here, unlike the real Adjust.getSdkVersion, which reports the build of
        // the SDK in use.
        return "0.0.0-stand-in";
    }

    /** True once onCreate has been called. */
    public static synchronized boolean isEnabled() {
        return config != null;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    public static void appWillOpenUrl(Uri url, Context context) {
    }

    // ---- test hooks ----

    /** The config onCreate accepted, or null. */
    public static synchronized AdjustConfig getConfigForTests() {
        return config;
    }

    public static synchronized Map<String, String> getSessionCallbackParametersForTests() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(sessionCallbackParameters));
    }

    public static synchronized String getPushTokenForTests() {
        return pushToken;
    }

    /** In the order tracked. */
    public static synchronized List<AdjustEvent> getTrackedEventsForTests() {
        return Collections.unmodifiableList(new ArrayList<>(trackedEvents));
    }

    public static synchronized void resetForTests() {
        config = null;
        pushToken = null;
        sessionCallbackParameters.clear();
        trackedEvents.clear();
    }
}
