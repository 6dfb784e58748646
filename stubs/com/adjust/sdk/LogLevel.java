// Stand-in for the Adjust SDK's log levels (the two the app uses).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, SUPRESS
}
