package com.twilio.chat.internal;

import org.json.JSONObject;

/**
 * JSON helpers for the values of a notification payload.
 */
public final class JSONObjectUtils {
    private JSONObjectUtils() {}

    /**
     * Turns a value into one that a JSONObject holds: maps, collections and arrays become JSON
     * objects and arrays, and a value with no JSON form becomes null.
     */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }
}
