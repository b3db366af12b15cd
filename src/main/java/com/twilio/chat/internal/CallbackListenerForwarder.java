package com.twilio.chat.internal;

import android.os.Handler;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.ErrorInfo;

/**
 * Hands native results to the application's listener on the handler of the thread that made this
 * forwarder. A null listener drops the results.
 */
public class CallbackListenerForwarder<T> extends CallbackListener<T> {
    private final CallbackListener<T> listener;
    private final Handler handler;

    public CallbackListenerForwarder(CallbackListener<T> listener) {
        this.listener = listener;
        this.handler = HandlerUtil.setupListenerHandler();
    }

    @Override
    public void onSuccess(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    @Override
    public void onError(final ErrorInfo errorInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(errorInfo);
                }
            }
        });
    }
}
