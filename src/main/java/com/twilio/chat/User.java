/*
 * Wraps a native user addressed through nativeHandle. Identity, friendly name and reachability
 * come straight from native getters, which skip checkDisposed. The setters check disposal first,
 * then hand native code a StatusListenerForwarder, so the outcome reaches the caller's listener on
 * the calling thread's looper, or on the main looper. Attributes travel as JSON text in both
 * directions.
 */
package com.twilio.chat;

import com.twilio.chat.internal.StatusListenerForwarder;

import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Disposable {
    public enum UpdateReason {
        FRIENDLY_NAME(0),
        ATTRIBUTES(1),
        REACHABILITY_ONLINE(2),
        REACHABILITY_NOTIFIABLE(3);

        private final int value;

        private UpdateReason(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * Linear scan over the four constants, comparing getValue; for example, 2 gives
         * REACHABILITY_ONLINE.
         */
        public static UpdateReason fromInt(int value) {
            for (UpdateReason t : values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }
            // Codes outside 0 to 3 give null rather than an exception.
            return null;
        }
    }

    /**
     * Address of the native object; the constructor sets it and dispose zeroes it.
     */
    private long nativeHandle;
    private boolean isDisposed = false;

    protected User(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Native getters such as this one do not call checkDisposed, so nothing guards them after
     * dispose.
     */
    public native String getFriendlyName();

    private native void nativeSetFriendlyName(String friendlyName,
                                              StatusListener listener);

    public void setFriendlyName(String friendlyName, StatusListener listener) {
        checkDisposed("setFriendlyName");

        // The forwarder is built here on the caller's thread, and that choice fixes the looper on
        // which the outcome is delivered.
        nativeSetFriendlyName(friendlyName, new StatusListenerForwarder(listener));
    }

    /**
     * Parses the native text into a new JSONObject on each call; text that is not a JSON object
     * prints the stack trace and yields null, so callers must handle null.
     */
    public JSONObject getAttributes() {
        checkDisposed("getAttributes");
        String attrString = nativeGetAttributes();
        try {
            return new JSONObject(attrString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setAttributes(JSONObject updatedAttributes, StatusListener listener) {
        checkDisposed("setAttributes");
        // A null map is ignored without error, and the listener is never called.
        if (updatedAttributes != null) {
            nativeUpdateAttributes(updatedAttributes.toString(), new StatusListenerForwarder(listener));
        }
    }

    public native String getIdentity();

    public native boolean isOnline();

    public native boolean isNotifiable();

    @Override
    public void dispose() {
        // A second dispose throws IllegalStateException, because the disposed flag is checked
        // first.
        checkDisposed("dispose");
        nativeDispose();
        // The handle is cleared only after nativeDispose has run.
        nativeHandle = 0;
        isDisposed = true;
    }

    /**
     * Throws IllegalStateException naming the method once dispose has completed.
     */
    private void checkDisposed(String method) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use disposed object in User#" + method);
        }
    }

    private native String nativeGetAttributes();

    private native void nativeUpdateAttributes(String attributes, StatusListener listener);

    private native void nativeDispose();
}
