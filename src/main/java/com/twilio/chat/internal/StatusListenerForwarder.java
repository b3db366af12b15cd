package com.twilio.chat.internal;

import android.os.Handler;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

/**
 * Hands native outcomes to the application's listener on the handler of the thread that made
 * this forwarder. A null listener drops the outcomes.
 */
public class StatusListenerForwarder extends StatusListener {
    private final StatusListener listener;
    private final Handler handler;

    public StatusListenerForwarder(StatusListener listener) {
        this.listener = listener;
        this.handler = HandlerUtil.setupListenerHandler();
    }

    @Override
    public void onSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess();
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
