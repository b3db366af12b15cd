package com.twilio.chat;

/**
 * Thrown in place of an exception that an application's listener threw; the listener's own
 * exception is the cause.
 */
public class ListenerException extends RuntimeException {
    public ListenerException(Throwable cause) {
        super("Exception thrown by listener", cause);
    }
}
