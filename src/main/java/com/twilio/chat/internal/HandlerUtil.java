package com.twilio.chat.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Chooses where listener callbacks run.
 */
public final class HandlerUtil {
    private HandlerUtil() {}

    /**
     * A Handler on the calling thread's looper, or on the main looper when the calling thread has
     * none.
     */
    public static Handler setupListenerHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
