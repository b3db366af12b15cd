package com.twilio.chat;

/**
 * Receives the outcome of an asynchronous operation that returns no value.
 */
public abstract class StatusListener {
    /**
     * Called when the operation succeeds.
     */
    public abstract void onSuccess();

    /**
     * Called when the operation fails.
     *
     * @param errorInfo what went wrong
     */
    public abstract void onError(ErrorInfo errorInfo);
}
