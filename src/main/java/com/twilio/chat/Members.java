/*
 * Exposes the membership operations of a chat channel by forwarding each call to native code
 * through the handle in nativeHandle. Mutating calls first run checkDisposed, then wrap the
 * caller's StatusListener in a StatusListenerForwarder before the native call. The read calls go
 * straight to native code. dispose releases the native side once and then zeroes the handle.
 */
package com.twilio.chat;

import com.twilio.chat.internal.StatusListenerForwarder;
import com.twilio.messaging.internal.Logger;

import java.util.List;

public final class Members implements Disposable {
    private static final Logger logger = Logger.getLogger(Members.class);
    private boolean isDisposed = false;

    /**
     * Handle given by the constructor and used by the native methods; dispose sets it to 0 after
     * the native side is released.
     */
    private long nativeHandle;

    protected Members(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * The three read methods skip checkDisposed, so nothing is logged when they run after dispose.
     */
    public Channel getChannel() {
        return nativeGetChannel();
    }

    public List<Member> getMembersList() {
        return nativeGetMembersList();
    }

    public Member getMember(String identity) {
        return nativeGetMember(identity);
    }

    public void add(Member member, StatusListener listener) {
        checkDisposed("add");
        nativeAdd(member, new StatusListenerForwarder(listener));
    }

    public void addByIdentity(String identity, StatusListener listener) {
        checkDisposed("addByIdentity");
        // No attributes argument is exposed, so the default attributes are serialized to a string
        // and passed for the new member.
        nativeAddByIdentity(identity, Attributes.DEFAULT.toString(),
                new StatusListenerForwarder(listener));
    }

    public void invite(Member member, StatusListener listener) {
        checkDisposed("invite");
        nativeInvite(member, new StatusListenerForwarder(listener));
    }

    public void inviteByIdentity(String identity, StatusListener listener) {
        checkDisposed("inviteByIdentity");
        nativeInviteByIdentity(identity, new StatusListenerForwarder(listener));
    }

    public void remove(Member member, StatusListener listener) {
        checkDisposed("remove");
        nativeRemove(member, new StatusListenerForwarder(listener));
    }

    public void removeByIdentity(String identity, StatusListener listener) {
        checkDisposed("removeByIdentity");
        nativeRemoveByIdentity(identity, new StatusListenerForwarder(listener));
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
     * Only logs an error and neither throws nor returns a flag, so the caller's native call still
     * runs afterwards.
     */
    private void checkDisposed(String functionName) {
        if (isDisposed) {
            logger.e("Attempt to use disposed object in Members#" + functionName);
        }
    }

    private native Channel nativeGetChannel();

    private native Member nativeGetMember(String sid);

    private native List<Member> nativeGetMembersList();

    private native void nativeAdd(Member member, StatusListener listener);

    private native void nativeAddByIdentity(String identity,
                                            String attributes,
                                            StatusListener listener);

    private native void nativeInvite(Member member, StatusListener listener);

    private native void nativeInviteByIdentity(String identity, StatusListener listener);

    private native void nativeRemove(Member member, StatusListener listener);

    private native void nativeRemoveByIdentity(String identity, StatusListener listener);

    private native void nativeDispose();
}
