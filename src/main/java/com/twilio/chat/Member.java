package com.twilio.chat;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.twilio.chat.internal.CallbackListenerForwarder;
import com.twilio.chat.internal.StatusListenerForwarder;
import com.twilio.messaging.internal.Logger;

import org.json.JSONException;

/**
 * Java view of a native member object addressed through nativeHandle. Getters guarded by
 * checkDisposed still run after dispose, because that guard only logs.
 */
public final class Member implements Disposable {

    private static final Logger logger = Logger.getLogger(Member.class);

    public enum Type {
        UNSET(0),
        OTHER(1),
        CHAT(2),
        SMS(3),
        WHATSAPP(4);

        private final int value;
        /**
         * Built once when the enum loads. fromInt then finds values by binary search instead of
         * scanning, and an int with no entry throws IllegalStateException.
         */
        private static final SparseArray<Type> sValues = new SparseArray(values().length);
        static {
            for (Type t : values()) {
                sValues.append(t.value, t);
            }
        }

        private Type(int valueArg) {
            value = valueArg;
        }

        public int getValue() {
            return this.value;
        }

        public static Type fromInt(int value) {
            Type type = sValues.get(value);
            if (type == null) {
                throw new IllegalStateException("Invalid value " + value + " for Type");
            }
            return type;
        }
    }

    public enum UpdateReason {
        LAST_CONSUMED_MESSAGE_INDEX(0),
        LAST_CONSUMPTION_TIMESTAMP(1),
        ATTRIBUTES(2);

        private final int value;
        private UpdateReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan; an int with no match throws IllegalStateException.
         */
        public static UpdateReason fromInt(int value) {
            for (UpdateReason t : UpdateReason.values()) {
                if (t.getValue() == value) return t;
            }
            throw new IllegalStateException("Invalid value " + value + " for UpdateReason");
        }
    }

    /**
     * Returns the Member SID
     *
     * @return String the string representation of the Member object SID
     */
    public native String getSid();

    /**
     * Returns the index of the last message consumed by this Member
     *
     * @return Long representing the Member message
     */
    public Long getLastConsumedMessageIndex() {
        checkDisposed("getLastConsumedMessageIndex");
        return nativeGetLastConsumedMessageIndex();
    }

    private native Long nativeGetLastConsumedMessageIndex();


    public String getLastConsumptionTimestamp() {
        checkDisposed("getLastConsumptionTimestamp");
        return nativeGetLastConsumptionTimestamp();
    }

    private native String nativeGetLastConsumptionTimestamp();


    /**
     * Returns the Member channel object
     *
     * @return Channel Channel object of this member
     */
    public Channel getChannel() {
        checkDisposed("getChannel");
        return nativeGetChannel();
    }

    private native Channel nativeGetChannel();

    /**
     * Returns the Member user identifier
     *
     * @return String string identifier of this member
     */
    public native String getIdentity();

    /**
     * Returns the Member type
     *
     * @return Type type of this member. If type was not set, it will be set to unset
     */
    public native Type getType();

    /**
     * Gets custom attributes.
     *
     * @return attributes
     */
    @NonNull
    public Attributes getAttributes() {
        checkDisposed("getAttributes");
        // A JSONException from parsing is logged, and Attributes.DEFAULT is returned in place of
        // the stored value.
        String attributes = nativeGetAttributes();
        try {
            return Attributes.parse(attributes);
        } catch (JSONException e) {
            logger.e("Unable to parse member attributes", e);
            return Attributes.DEFAULT;
        }
    }

    // Returns JSON-serialized attributes
    private native String nativeGetAttributes();

    /**
     * Sets custom attributes. If attributes are null, the value is set
     * to the default value as per {@link Attributes#DEFAULT}. Otherwise
     * the current value of attributes is replaced with a new value.
     *
     * @param attributes custom attributes
     * @param listener status listener
     */
    public void setAttributes(Attributes attributes, StatusListener listener) {
        checkDisposed("setAttributes");

        if (null == attributes) {
            attributes = Attributes.DEFAULT;
        }

        nativeUpdateAttributes(attributes.toString(),
                               new StatusListenerForwarder(listener));
    }

    private native void nativeUpdateAttributes(String attributes,
                                               StatusListener listener);


    public void getUserDescriptor(CallbackListener<UserDescriptor> listener) {
        checkDisposed("getUserDescriptor");
        nativeGetUserDescriptor(new CallbackListenerForwarder<UserDescriptor>(listener));
    }

    private native void nativeGetUserDescriptor(CallbackListener<UserDescriptor> listener);


    public void getAndSubscribeUser(CallbackListener<User> listener) {
        checkDisposed("getAndSubscribeUser");
        nativeGetAndSubscribeUser(new CallbackListenerForwarder<User>(listener));
    }

    private native void nativeGetAndSubscribeUser(CallbackListener<User> listener);


    /**
     * Call to free the native member object
     */
    @Override
    public void dispose() {
        // A second call logs but skips nativeDispose, so the native member is freed once. The
        // handle is zeroed either way.
        synchronized(this) {
            checkDisposed("dispose");

            if (!isDisposed) {
                nativeDispose();
            }

            nativeHandle = 0;
            isDisposed = true;
        }
    }

    /**
     * Only logs, so the caller still goes on to its native call.
     */
    private void checkDisposed(String method) {
        if (isDisposed) {
            logger.e("Attempt to use disposed object in Member#" + method);
        }
    }

    /**
     * Wraps a handle supplied by native code; it stays set until dispose zeroes it.
     */
    protected Member(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    private long nativeHandle;
    private boolean isDisposed = false;

    private native void nativeDispose();
}
