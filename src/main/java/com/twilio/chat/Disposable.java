package com.twilio.chat;

/**
 * An object backed by native resources, which dispose releases.
 */
public interface Disposable {
    /**
     * Frees the native resources behind this object.
     */
    void dispose();
}
