/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers ChatClient's native methods under Robolectric.
 */
package com.twilio.chat;

import android.content.SharedPreferences;

import com.twilio.chat.ChatClient.ConnectionState;
import com.twilio.chat.ChatClient.SynchronizationStatus;
import com.twilio.chat.StandIn.Client;
import com.twilio.chat.StandIn.Token;
import com.twilio.chat.StandIn.UserData;
import com.twilio.messaging.internal.ProxyInfo;
import com.twilio.messaging.transport.StandInConnection;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ChatClient.class)
public class ShadowChatClient {
    @RealObject private ChatClient realClient;

    private Client client() {
        return StandIn.ref(realClient).client;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected long nativeCreate(ChatClientListener listener, Object initListenerForwarder,
                                StatusListener pushStatusListener, String token,
                                @ClassName("com.twilio.chat.ChatClient$ClientMetadata") Object metadata,
                                Object sharedPreference, ChatClient.Properties properties,
                                String certsBundle) {
        CallbackListener<ChatClient> init = (CallbackListener<ChatClient>) initListenerForwarder;
        Client c = new Client();
        c.listener = listener;
        c.push = pushStatusListener;
        c.metadata = metadata;
        c.preferences = (SharedPreferences) sharedPreference;
        long handle = StandIn.register(new StandIn.Ref(c, null, null));
        setState(c, ConnectionState.CONNECTING);

        Token t = Token.parse(token);
        if (t == null || t.expired()) {
            setState(c, ConnectionState.DENIED);
            if (t != null) listener.onTokenExpired();
            init.onError(StandIn.error(401, t == null ? "Invalid access token" : "Access token expired"));
            return handle;
        }
        try {
            c.route = StandInConnection.open(certsBundle,
                    properties.isUseProxy() ? ProxyInfo.getInstance() : null);
        } catch (Exception e) {
            setState(c, ConnectionState.ERROR);
            init.onError(StandIn.error(503, "Connection failed: " + e.getMessage()));
            return handle;
        }

        c.service = StandIn.service(properties.getRegion(), t.serviceSid);
        c.identity = t.identity;
        UserData me = c.service.users.computeIfAbsent(t.identity, UserData::new);
        c.subscribedUsers.add(me.identity);
        useToken(c, t);
        boolean wasOnline = c.service.online(me.identity);
        c.service.clients.add(c);
        setState(c, ConnectionState.CONNECTED);
        if (!wasOnline) StandIn.userUpdated(c.service, me, User.UpdateReason.REACHABILITY_ONLINE);
        // All three synchronization stages are announced back to back inside nativeCreate, while
        // the real client reports them as channel data arrives from the service.
        listener.onClientSynchronization(SynchronizationStatus.STARTED);
        listener.onClientSynchronization(SynchronizationStatus.CHANNELS_COMPLETED);
        listener.onClientSynchronization(SynchronizationStatus.COMPLETED);
        init.onSuccess(realClient);
        return handle;
    }

    private static void setState(Client c, ConnectionState state) {
        c.state = state;
        c.listener.onConnectionStateChange(state);
    }

    /** Takes the token and schedules its warning (three minutes before) and its expiry. */
    private static void useToken(Client c, Token t) {
        cancelTimers(c);
        long left = t.expiresAtMs - System.currentTimeMillis();
        c.aboutToExpire = StandIn.later(left - StandIn.TOKEN_WARNING_MS, () -> c.listener.onTokenAboutToExpire());
        c.expired = StandIn.later(left, () -> c.listener.onTokenExpired());
    }

    private static void cancelTimers(Client c) {
        StandIn.main.removeCallbacks(c.aboutToExpire);
        StandIn.main.removeCallbacks(c.expired);
    }

    @Implementation
    protected void nativeUpdateToken(String token, long nativeHandle, StatusListener listener) {
        Client c = client();
        Token t = Token.parse(token);
        if (t == null || t.expired() || !t.identity.equals(c.identity)) {
            listener.onError(StandIn.error(401, "Invalid access token for " + c.identity));
            return;
        }
        useToken(c, t);
        listener.onSuccess();
    }

    @Implementation
    protected void reconnect(long nativeHandle) {
        Client c = client();
        if (c.service != null && c.service.clients.contains(c)) {
            setState(c, ConnectionState.CONNECTING);
            setState(c, ConnectionState.CONNECTED);
        }
    }

    @Implementation
    protected void nativeShutdown(long nativeHandle) {
        Client c = client();
        cancelTimers(c);
        if (c.service != null && c.service.clients.remove(c)) {
            setState(c, ConnectionState.DISCONNECTED);
            UserData me = c.service.users.get(c.identity);
            if (!c.service.online(c.identity)) StandIn.userUpdated(c.service, me, User.UpdateReason.REACHABILITY_ONLINE);
        }
    }

    @Implementation
    protected void nativeDispose() {
        Client c = client();
        cancelTimers(c);
        if (c.service != null) c.service.clients.remove(c);
        StandIn.dispose(realClient);
    }

    /** Records the push registration, with an endpoint of the app's name and the device token. */
    @Implementation
    protected void nativeRegisterToken(long handle, String deviceToken, boolean registrationFcm) {
        Client c = client();
        UserData me = c.service.users.get(c.identity);
        boolean wasNotifiable = !me.pushTokens.isEmpty();
        me.pushTokens.put(deviceToken, registrationFcm);
        c.preferences.edit().putString(endpointKey(registrationFcm), metadata(c, "app") + "/" + deviceToken).apply();
        c.push.onSuccess();
        c.listener.onNotificationSubscribed();
        if (!wasNotifiable) StandIn.userUpdated(c.service, me, User.UpdateReason.REACHABILITY_NOTIFIABLE);
    }

    @Implementation
    protected void nativeUnregisterToken(long handle, String deviceToken, boolean unregistrationFcm) {
        Client c = client();
        UserData me = c.service.users.get(c.identity);
        if (!Boolean.valueOf(unregistrationFcm).equals(me.pushTokens.get(deviceToken))) {
            ErrorInfo error = StandIn.error(404, "Push token is not registered");
            c.push.onError(error);
            c.listener.onNotificationFailed(error);
            return;
        }
        me.pushTokens.remove(deviceToken);
        c.preferences.edit().remove(endpointKey(unregistrationFcm)).apply();
        c.push.onSuccess();
        if (me.pushTokens.isEmpty()) StandIn.userUpdated(c.service, me, User.UpdateReason.REACHABILITY_NOTIFIABLE);
    }

    /** A field of the ClientMetadata that ChatClient handed to nativeCreate. */
    private static String metadata(Client c, String field) {
        try {
            Field f = c.metadata.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (String) f.get(c.metadata);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String endpointKey(boolean fcm) {
        return (fcm ? "fcm" : "gcm") + ".endpoint";
    }

    @Implementation
    protected void nativeHandleNotification(long handle, String payload) {
        Client c = client();
        JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (Exception e) {
            return;
        }
        String channel = json.optString("channel_id");
        switch (json.optString("twi_message_type")) {
            case "twilio.channel.new_message":
                c.listener.onNewMessageNotification(channel, json.optString("message_id"),
                        json.optLong("message_index"));
                break;
            case "twilio.channel.added_to_channel":
                c.listener.onAddedToChannelNotification(channel);
                break;
            case "twilio.channel.invited_to_channel":
                c.listener.onInvitedToChannelNotification(channel);
                break;
            case "twilio.channel.removed_from_channel":
                c.listener.onRemovedFromChannelNotification(channel);
                break;
        }
    }

    @Implementation
    protected static void nativeSetLogLevel(int logLevel) {
        StandIn.logLevel = logLevel;
    }

    @Implementation
    protected Channels nativeGetChannels() {
        return StandIn.channels(client());
    }

    @Implementation
    protected Users nativeGetUsers() {
        return StandIn.users(client());
    }

    @Implementation
    protected String getMyIdentity() {
        return client().identity;
    }

    @Implementation
    protected ConnectionState getConnectionState() {
        return client().state;
    }

    @Implementation
    protected boolean isReachabilityEnabled() {
        // Always true in this stub; the real client returns whether reachability is turned on for
        // the service.
        return true;
    }
}
