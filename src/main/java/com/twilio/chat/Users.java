package com.twilio.chat;

import com.twilio.chat.internal.CallbackListenerForwarder;
import com.twilio.messaging.internal.Logger;

import java.util.List;

/**
 * Used for working with {@link User}, {@link UserDescriptor}, and {@link Paginator} objects.
 */
public final class Users implements Disposable {
    private static final Logger logger = Logger.getLogger(Users.class);
    private boolean isDisposed = false;

    private long nativeHandle;

    protected Users(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Get list of {@link UserDescriptor} associated with a channel.
     *
     * <p>This is done using a channel sid. Upon successful retrieval,
     * a {@link Paginator} is passed to the callback.
     *
     * @param channelSid     The channelSid being looked by user.
     * @param resultCallback {@link CallbackListener} result on the request with
     *                       {@link Paginator}
     */
    public void getChannelUserDescriptors(String channelSid,
                                          CallbackListener<Paginator<UserDescriptor>> resultCallback) {
        checkDisposed("getChannelUserDescriptors");
        // The filter argument is always sent empty from here, and callers have no way to set one.
        // The first page reaches resultCallback as a Paginator.
        nativeGetChannelUserDescriptors(channelSid,
            "",
            new CallbackListenerForwarder<Paginator<UserDescriptor>>(resultCallback));
    }

    /**
     * Get {@link UserDescriptor} for identity provided.
     *
     * @param identity       Identity to search for userDescriptor.
     * @param resultCallback {@link CallbackListener} result on the request.
     */
    public void getUserDescriptor(String identity,
                                  CallbackListener<UserDescriptor> resultCallback) {
        checkDisposed("getUserDescriptor");
        // The identity goes to native code unchecked. The descriptor arrives only through
        // resultCallback.
        nativeGetUserDescriptor(identity,
            new CallbackListenerForwarder<UserDescriptor>(resultCallback));
    }

    /**
     * Gets and subscribes to the user with the given identity.
     *
     * @param identity String value identity
     * @param callback {@link CallbackListener} on the user subscribed
     */
    public void getAndSubscribeUser(String identity, CallbackListener<User> callback) {
        checkDisposed("getAndSubscribeUser");
        // UserDescriptor.subscribe routes through this method. The user arrives through the
        // forwarded callback, not as a return value.
        nativeGetAndSubscribeUser(identity,
            new CallbackListenerForwarder<User>(callback));
    }

    /**
     * Retrieves a list of subscribed users.
     *
     * @return the list of {@link User}
     */
    public native List<User> getSubscribedUsers();

    /**
     * Returns the users myUser entity.
     *
     * @return myUser {@link User}
     */
    public native User getMyUser();

    @Override
    public void dispose() {
        // Synchronized so that concurrent dispose calls cannot both reach nativeDispose.
        synchronized (this) {
            checkDisposed("dispose");
            // A repeated dispose only logs. nativeDispose runs at most once, while the handle is
            // zeroed and the flag set every time.
            if (!isDisposed) {
                nativeDispose();
            }
            nativeHandle = 0L;
            isDisposed = true;
        }
    }

    /**
     * This only logs and never throws. getSubscribedUsers and getMyUser are public native methods,
     * so they skip even this log.
     */
    private void checkDisposed(String functionName) {
        if (isDisposed) {
            logger.e("Attempt to use disposed object in Users#" + functionName);
        }
    }

    private native void
    nativeGetChannelUserDescriptors(String channelSid,
                                    String filter,
                                    CallbackListener<Paginator<UserDescriptor>> listener);

    private native void
    nativeGetUserDescriptor(String identity,
                            CallbackListener<UserDescriptor> listener);

    private native void
    nativeGetAndSubscribeUser(String identity, CallbackListener<User> listener);

    private native void nativeDispose();
}
