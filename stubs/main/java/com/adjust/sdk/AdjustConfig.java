// Stand-in for the Adjust SDK's AdjustConfig (stubs/, not the real SDK): keeps the app token,
// environment and log level it is given, so tests can read them.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private LogLevel logLevel = null;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    // ---- test hooks ----

    public String getAppTokenForTests() {
        return appToken;
    }

    public String getEnvironmentForTests() {
        return environment;
    }

    /** Null until setLogLevel is called. */
    public LogLevel getLogLevelForTests() {
        return logLevel;
    }
}
