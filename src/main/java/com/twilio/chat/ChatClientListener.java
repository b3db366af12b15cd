/*
 * Declares twenty client-level events: channel changes, user changes, synchronization,
 * push-notification events, connection state and token expiry. None has a default body, so every
 * implementation must supply all twenty, as the example's Events class does with nineteen empty
 * ones. The notification events identify channels and messages by SID strings, not by Channel or
 * Message objects.
 */
package com.twilio.chat;

/**
 * Receives the events of a {@link ChatClient}. Add one with {@link ChatClient#addListener}.
 */
public interface ChatClientListener {
    void onChannelJoined(Channel channel);

    void onChannelInvited(Channel channel);

    void onChannelAdded(Channel channel);

    void onChannelUpdated(Channel channel, Channel.UpdateReason reason);

    void onChannelDeleted(Channel channel);

    void onChannelSynchronizationChange(Channel channel);

    void onError(ErrorInfo errorInfo);

    void onUserUpdated(User user, User.UpdateReason reason);

    void onUserSubscribed(User user);

    void onUserUnsubscribed(User user);

    void onClientSynchronization(ChatClient.SynchronizationStatus status);

    void onNewMessageNotification(String channelSid, String messageSid, long messageIndex);

    void onAddedToChannelNotification(String channelSid);

    void onInvitedToChannelNotification(String channelSid);

    void onRemovedFromChannelNotification(String channelSid);

    void onNotificationSubscribed();

    void onNotificationFailed(ErrorInfo errorInfo);

    void onConnectionStateChange(ChatClient.ConnectionState state);

    void onTokenExpired();

    void onTokenAboutToExpire();
}
