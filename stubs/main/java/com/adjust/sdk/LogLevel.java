// Stand-in for the Adjust SDK's log level (stubs/, not the real SDK). Only the level the code uses.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
