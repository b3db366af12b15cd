package com.twilio.chat;

import com.twilio.chat.internal.StatusListenerForwarder;
import com.twilio.messaging.internal.Logger;

/**
 * Java view of a native message object addressed through nativeHandle. Getters guarded by
 * checkDisposed still run after dispose, because that guard only logs.
 */
public final class Message implements Disposable {

    private static final Logger logger = Logger.getLogger(Message.class);

    /**
     * What changed in a message, as reported to {@link ChannelListener#onMessageUpdated}.
     */
    public enum UpdateReason {
        /**
         * The body of the message has changed.
         */
        BODY
    }

    /**
     * What a new message carries, handed to {@link Messages#sendMessage}.
     */
    public static class Options {
        String body;

        /**
         * Sets the text of the message.
         *
         * @param body the message body
         * @return these options
         */
        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    /**
     * Returns the Message SID
     *
     * @return String the string representation of the Message object SID
     */
    public native String getSid();

    /**
     * Returns the identity of the user who sent the message.
     *
     * @return the author's identity
     */
    public native String getAuthor();

    /**
     * Returns the text of the message.
     *
     * @return the message body
     */
    public native String getMessageBody();

    /**
     * Returns the index of the message in its channel, counted from 0.
     *
     * @return the message index
     */
    public native long getMessageIndex();

    /**
     * Returns the channel of this message
     *
     * @return Channel Channel object of this message
     */
    public Channel getChannel() {
        checkDisposed("getChannel");
        return nativeGetChannel();
    }

    private native Channel nativeGetChannel();

    /**
     * Replaces the text of the message.
     *
     * @param body the new message body
     * @param listener status listener
     */
    public void updateMessageBody(String body, StatusListener listener) {
        checkDisposed("updateMessageBody");
        nativeUpdateMessageBody(body, new StatusListenerForwarder(listener));
    }

    private native void nativeUpdateMessageBody(String body, StatusListener listener);

    /**
     * Call to free the native message object
     */
    @Override
    public void dispose() {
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
            logger.e("Attempt to use disposed object in Message#" + method);
        }
    }

    protected Message(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    private long nativeHandle;
    private boolean isDisposed = false;

    private native void nativeDispose();
}
