/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers User's native methods under Robolectric.
 */
package com.twilio.chat;

import com.twilio.chat.StandIn.Ref;
import com.twilio.chat.StandIn.UserData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(User.class)
public class ShadowUser {
    @RealObject private User realUser;

    private Ref ref() {
        return StandIn.ref(realUser);
    }

    private UserData data() {
        return (UserData) ref().data;
    }

    @Implementation
    protected String getFriendlyName() {
        return data().friendlyName;
    }

    @Implementation
    protected String getIdentity() {
        return data().identity;
    }

    @Implementation
    protected boolean isOnline() {
        return ref().service().online(data().identity);
    }

    @Implementation
    protected boolean isNotifiable() {
        return !data().pushTokens.isEmpty();
    }

    @Implementation
    protected String nativeGetAttributes() {
        return data().attributes;
    }

    @Implementation
    protected void nativeSetFriendlyName(String friendlyName, StatusListener listener) {
        data().friendlyName = friendlyName;
        listener.onSuccess();
        StandIn.userUpdated(ref().service(), data(), User.UpdateReason.FRIENDLY_NAME);
    }

    @Implementation
    protected void nativeUpdateAttributes(String attributes, StatusListener listener) {
        data().attributes = attributes;
        listener.onSuccess();
        StandIn.userUpdated(ref().service(), data(), User.UpdateReason.ATTRIBUTES);
    }

    /** Drops the client's subscription to the user; the event carries a new, readable User object. */
    @Implementation
    protected void nativeDispose() {
        Ref ref = ref();
        UserData u = (UserData) ref.data;
        StandIn.dispose(realUser);
        if (ref.client.subscribedUsers.remove(u.identity)) {
            ref.client.listener.onUserUnsubscribed(StandIn.user(ref.client, u));
        }
    }
}
