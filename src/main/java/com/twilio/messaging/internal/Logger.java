/*
 * Each log method writes through android.util.Log only when the shared level is less than or equal
 * to that method's ChatClient.LogLevel constant. The level starts at ERROR, and setLogLevel
 * changes it for every Logger at once.
 */
package com.twilio.messaging.internal;

import android.util.Log;

import com.twilio.chat.ChatClient;

/**
 * Logs through android.util.Log under the class's simple name, honouring one level shared by the
 * whole SDK (a {@link ChatClient.LogLevel} value).
 */
public final class Logger {
    /**
     * Volatile, so a level set on one thread is seen by loggers on any other thread without
     * locking.
     */
    private static volatile int logLevel = ChatClient.LogLevel.ERROR;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Builds a new Logger on each call; for Message the tag is "Message".
     */
    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public void d(String msg) {
        if (logLevel <= ChatClient.LogLevel.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public void i(String msg) {
        if (logLevel <= ChatClient.LogLevel.INFO) {
            Log.i(tag, msg);
        }
    }

    public void e(String msg) {
        if (logLevel <= ChatClient.LogLevel.ERROR) {
            Log.e(tag, msg);
        }
    }

    public void e(String msg, Throwable t) {
        if (logLevel <= ChatClient.LogLevel.ERROR) {
            Log.e(tag, msg, t);
        }
    }
}
