/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers Users' native methods under Robolectric.
 */
package com.twilio.chat;

import com.twilio.chat.StandIn.Client;
import com.twilio.chat.StandIn.UserData;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Users.class)
public class ShadowUsers {
    @RealObject private Users realUsers;

    private Client client() {
        return StandIn.ref(realUsers).client;
    }

    @Implementation
    protected void nativeGetChannelUserDescriptors(String channelSid, String filter,
                                                   CallbackListener<Paginator<UserDescriptor>> listener) {
        StandIn.page(realUsers, "members:0:" + channelSid, listener);
    }

    @Implementation
    protected void nativeGetUserDescriptor(String identity, CallbackListener<UserDescriptor> listener) {
        userDescriptor(client(), identity, listener);
    }

    @Implementation
    protected void nativeGetAndSubscribeUser(String identity, CallbackListener<User> listener) {
        subscribe(client(), identity, listener);
    }

    /** Answers with the descriptor of a known user; shared with Member. */
    static void userDescriptor(Client c, String identity, CallbackListener<UserDescriptor> listener) {
        UserData u = c.service.users.get(identity);
        if (u == null) {
            listener.onError(StandIn.error(404, "User not found: " + identity));
            return;
        }
        listener.onSuccess(StandIn.descriptor(c.service, StandIn.users(c), u));
    }

    /** Answers with the client's User object, subscribing to it first; shared with Member. */
    static void subscribe(Client c, String identity, CallbackListener<User> listener) {
        UserData u = c.service.users.get(identity);
        if (u == null) {
            listener.onError(StandIn.error(404, "User not found: " + identity));
            return;
        }
        User user = StandIn.user(c, u);
        if (c.subscribedUsers.add(identity)) c.listener.onUserSubscribed(user);
        listener.onSuccess(user);
    }

    @Implementation
    protected List<User> getSubscribedUsers() {
        Client c = client();
        List<User> users = new ArrayList<>();
        for (String identity : c.subscribedUsers) {
            users.add(StandIn.user(c, c.service.users.get(identity)));
        }
        return users;
    }

    @Implementation
    protected User getMyUser() {
        Client c = client();
        return StandIn.user(c, c.service.users.get(c.identity));
    }

    @Implementation
    protected void nativeDispose() {
        StandIn.dispose(realUsers);
    }
}
