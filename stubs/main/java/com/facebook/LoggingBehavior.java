// Stand-in for the Facebook SDK's LoggingBehavior (stubs/, not the real SDK). Only the value the code uses.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
