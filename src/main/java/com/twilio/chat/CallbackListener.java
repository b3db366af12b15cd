package com.twilio.chat;

/**
 * Receives the result of an asynchronous operation: the value on success, or the error.
 *
 * @param <T> type of the result
 */
public abstract class CallbackListener<T> {
    /**
     * Called with the result when the operation succeeds.
     *
     * @param result the operation's result
     */
    public abstract void onSuccess(T result);

    /**
     * Called when the operation fails.
     *
     * @param errorInfo what went wrong
     */
    public abstract void onError(ErrorInfo errorInfo);
}
