package com.twilio.chat;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom attributes of a channel, member or user: a JSON object, sent to native code as its JSON
 * text.
 */
public final class Attributes {
    /**
     * No attributes: an empty JSON object.
     */
    public static final Attributes DEFAULT = new Attributes(new JSONObject());

    private final JSONObject jsonObject;

    public Attributes(@NonNull JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Parses the JSON text that native code hands back.
     *
     * @throws JSONException when the text is not a JSON object
     */
    public static Attributes parse(String json) throws JSONException {
        return new Attributes(new JSONObject(json));
    }

    /**
     * @return the attributes as a JSON object
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /**
     * @return the JSON text of the attributes
     */
    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
