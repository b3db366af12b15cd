/*
 * Gives access to a channel's messages and its last-consumed message index by forwarding every
 * public call to native code through nativeHandle. Each public method first runs checkDisposed,
 * which only logs. Callback methods wrap the caller's listener in a CallbackListenerForwarder or
 * StatusListenerForwarder, and the result comes back through that listener.
 * getLastConsumedMessageIndex is the only call that returns its value directly. dispose releases
 * the native side once under a lock and zeroes the handle.
 */
package com.twilio.chat;

import androidx.annotation.NonNull;

import com.twilio.chat.internal.CallbackListenerForwarder;
import com.twilio.chat.internal.StatusListenerForwarder;
import com.twilio.messaging.internal.Logger;

import java.util.List;

public final class Messages implements Disposable {
    private static final Logger logger = Logger.getLogger(Messages.class);
    private boolean isDisposed = false;

    /**
     * Handle given by the constructor and read by the native methods; dispose resets it to 0.
     */
    private long nativeHandle;

    protected Messages(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        // The disposed check runs before the null check. A disposed object given null options
        // therefore logs first and then throws.
        checkDisposed("sendMessage");
        // Options is the only argument validated in Java. Null options never reach native code and
        // fail with IllegalArgumentException instead.
        if (options == null) {
            throw new IllegalArgumentException("Options cannot be null in sendMessage");
        }
        nativeSendMessage(options, new CallbackListenerForwarder<Message>(listener));
    }

    public void removeMessage(Message message,
                              StatusListener listener) {
        checkDisposed("removeMessage");
        nativeRemoveMessage(message, new StatusListenerForwarder(listener));
    }

    /**
     * Returned as a boxed Long straight from native code, with no listener involved. Unboxing it
     * into a long would throw if native code returned null.
     */
    public Long getLastConsumedMessageIndex() {
        checkDisposed("getLastConsumedMessageIndex");
        return nativeGetLastConsumedMessageIndex();
    }

    /**
     * The index and the wrapped listener go to native code unchanged, and the listener receives a
     * Long result.
     */
    public void setLastConsumedMessageIndexWithResult(long lastConsumedMessageIndex,
                                                      CallbackListener<Long> listener) {
        checkDisposed("setLastConsumedMessageIndexWithResult");
        nativeSetLastConsumedMessageIndexWithResult(
            lastConsumedMessageIndex,
            new CallbackListenerForwarder<Long>(listener));
    }

    /**
     * Same argument flow as setLastConsumedMessageIndexWithResult, but it is routed to a separate
     * native advance call.
     */
    public void advanceLastConsumedMessageIndexWithResult(long lastConsumedMessageIndex,
                                                          CallbackListener<Long> listener) {
        checkDisposed("advanceLastConsumedMessageIndexWithResult");
        nativeAdvanceLastConsumedMessageIndexWithResult(
            lastConsumedMessageIndex,
            new CallbackListenerForwarder<Long>(listener));
    }

    /**
     * Takes no index; only the wrapped listener is passed, and it receives a Long result.
     */
    public void setAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        checkDisposed("setAllMessagesConsumedWithResult");
        nativeSetAllMessagesConsumedWithResult(
            new CallbackListenerForwarder<Long>(listener));
    }

    public void setNoMessagesConsumedWithResult(CallbackListener<Long> listener) {
        checkDisposed("setNoMessagesConsumedWithResult");
        nativeSetNoMessagesConsumedWithResult(
            new CallbackListenerForwarder<Long>(listener));
    }

    public void getMessagesBefore(long anchor, int count,
                                  @NonNull CallbackListener<List<Message>> listener) {
        checkDisposed("getMessagesBefore");
        nativeGetMessagesBefore(
            anchor,
            count,
            new CallbackListenerForwarder<List<Message>>(listener));
    }

    public void getMessagesAfter(long anchor, int count,
                                 @NonNull CallbackListener<List<Message>> listener) {
        checkDisposed("getMessagesAfter");
        nativeGetMessagesAfter(
            anchor,
            count,
            new CallbackListenerForwarder<List<Message>>(listener));
    }

    /**
     * Takes only a count and no anchor. Which messages count as the last ones is decided in native
     * code.
     */
    public void getLastMessages(int count, @NonNull CallbackListener<List<Message>> listener) {
        checkDisposed("getLastMessages");
        nativeGetLastMessages(count,
            new CallbackListenerForwarder<List<Message>>(listener));
    }

    /**
     * A single index is passed as is, and the listener receives one Message rather than a list.
     */
    public void getMessageByIndex(long index, @NonNull CallbackListener<Message> listener) {
        checkDisposed("getMessageByIndex");
        nativeGetMessageByIndex(index,
            new CallbackListenerForwarder<Message>(listener));
    }

    @Override
    public void dispose() {
        // Locking on this makes a concurrent second dispose wait until the first finishes. The
        // second call then sees isDisposed true, logs and skips nativeDispose.
        synchronized (this) {
            checkDisposed("dispose");
            if (!isDisposed) {
                nativeDispose();
            }
            nativeHandle = 0L;
            isDisposed = true;
        }
    }

    /**
     * Only logs an error and neither throws nor returns a flag. The native call that follows it
     * therefore still runs on a disposed object.
     */
    private void checkDisposed(String functionName) {
        if (isDisposed) {
            logger.e("Attempt to use disposed object in Messages#" + functionName);
        }
    }

    private native void nativeSendMessage(Message.Options messageOptions,
                                          CallbackListener<Message> listener);

    private native void nativeRemoveMessage(Message message, StatusListener listener);

    private native void nativeGetMessagesBefore(long anchor, int count,
                                                CallbackListener<List<Message>> listener);

    private native void nativeGetMessagesAfter(long anchor, int count,
                                               CallbackListener<List<Message>> listener);

    private native void nativeGetLastMessages(int count,
                                              CallbackListener<List<Message>> listener);

    private native void nativeGetMessageByIndex(long index,
                                                CallbackListener<Message> listener);

    private native Long nativeGetLastConsumedMessageIndex();

    private native void nativeSetLastConsumedMessageIndexWithResult(
        long lastConsumedMessageIndex, CallbackListener<Long> listener);

    private native void nativeAdvanceLastConsumedMessageIndexWithResult(
        long lastConsumedMessageIndex, CallbackListener<Long> listener);

    private native void nativeSetAllMessagesConsumedWithResult(CallbackListener<Long> listener);

    private native void nativeSetNoMessagesConsumedWithResult(CallbackListener<Long> listener);

    private native void nativeDispose();
}
