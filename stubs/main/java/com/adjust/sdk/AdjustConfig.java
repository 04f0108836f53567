// Stand-in for the Adjust SDK's AdjustConfig (stubs/, not the real SDK): keeps the app token and
// environment it is given, so tests can read them.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    /** The stand-in writes no log. */
    public void setLogLevel(LogLevel logLevel) {
    }

    // ---- test hooks ----

    public String getAppTokenForTests() {
        return appToken;
    }

    public String getEnvironmentForTests() {
        return environment;
    }
}
