// Stand-in for the Facebook SDK's FacebookSdk (stubs/, not the real SDK). The stand-in writes no
// SDK log and loads nothing at start-up, so the logging and initialisation calls have no effect.
package com.facebook;

/** Public, with a public static getSdkVersion, because Communicator reaches it by reflection. */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    /** True: the SDK's default when the app's manifest does not turn automatic app events off. */
    public static boolean getAutoLogAppEventsEnabled() {
        return true;
    }

    public static void fullyInitialize() {
    }

    public static String getSdkVersion() {
        // A fixed string here, unlike the real FacebookSdk.getSdkVersion, which reports the SDK
        // build in use.
        return "0.0.0-stand-in";
    }
}
