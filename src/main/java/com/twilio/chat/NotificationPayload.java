package com.twilio.chat;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of a push notification, handed to {@link ChatClient#handleNotification}.
 */
public final class NotificationPayload {
    final Map<String, Object> payload = new HashMap<>();

    /**
     * @param data the data map of an FCM message
     */
    public NotificationPayload(Map<String, String> data) {
        payload.putAll(data);
    }

    /**
     * @param bundle the extras of a GCM message
     */
    public NotificationPayload(Bundle bundle) {
        for (String key : bundle.keySet()) {
            payload.put(key, bundle.get(key));
        }
    }
}
