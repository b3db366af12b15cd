/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers Channel's native methods under Robolectric.
 */
package com.twilio.chat;

import com.twilio.chat.StandIn.ChannelData;
import com.twilio.chat.StandIn.Client;
import com.twilio.chat.StandIn.MemberData;
import com.twilio.chat.StandIn.MessageData;
import com.twilio.chat.StandIn.Ref;
import com.twilio.chat.StandIn.Service;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Channel.class)
public class ShadowChannel {
    @RealObject private Channel realChannel;

    private Ref ref() {
        return StandIn.ref(realChannel);
    }

    private ChannelData data() {
        return ref().channel;
    }

    @Implementation
    protected String getSid() {
        return data().sid;
    }

    @Implementation
    protected String getFriendlyName() {
        return data().friendlyName;
    }

    @Implementation
    protected String getUniqueName() {
        return data().uniqueName;
    }

    @Implementation
    protected String nativeGetAttributes() {
        return data().attributes;
    }

    @Implementation
    protected Channel.ChannelType getType() {
        return data().type;
    }

    @Implementation
    protected String getCreatedBy() {
        return data().createdBy;
    }

    @Implementation
    protected String getDateCreated() {
        return data().dateCreated;
    }

    @Implementation
    protected String getDateUpdated() {
        return data().dateUpdated;
    }

    @Implementation
    protected Channel.ChannelStatus getStatus() {
        Ref r = ref();
        return r.channelExists() ? r.channel.status(r.client.identity) : Channel.ChannelStatus.UNKNOWN;
    }

    @Implementation
    protected Channel.SynchronizationStatus getSynchronizationStatus() {
        // Gives ALL at once for any channel that still exists and FAILED otherwise, while the real
        // Channel passes through NONE, IDENTIFIER and METADATA as it synchronizes.
        return ref().channelExists() ? Channel.SynchronizationStatus.ALL : Channel.SynchronizationStatus.FAILED;
    }

    @Implementation
    protected Channel.NotificationLevel getNotificationLevel() {
        MemberData me = ref().me();
        return me == null ? null : me.notificationLevel;
    }

    @Implementation
    protected Long getLastMessageIndex() {
        MessageData last = data().last();
        return last == null ? null : last.index;
    }

    @Implementation
    protected String nativeGetLastMessageDate() {
        MessageData last = data().last();
        return last == null ? null : last.date;
    }

    /** False, after answering the listener, when the channel no longer exists. */
    static boolean exists(Ref r, StatusListener listener) {
        if (!r.channelExists()) listener.onError(StandIn.error(404, "Channel not found: " + r.channel.sid));
        return r.channelExists();
    }

    /** Answers the setter's listener and tells the channel's subscribers what changed. */
    private void updated(StatusListener listener, Channel.UpdateReason reason) {
        Ref r = ref();
        r.channel.dateUpdated = StandIn.iso(r.service().now());
        // The listener is answered inside the setter call, before it returns, whereas the real
        // library answers only after the service has replied.
        listener.onSuccess();
        StandIn.toSubscribers(r.service(), r.channel,
                c -> c.listener.onChannelUpdated(StandIn.channel(c, r.channel), reason));
    }

    @Implementation
    protected void nativeSetFriendlyName(String friendlyName, StatusListener listener) {
        if (!exists(ref(), listener)) return;
        data().friendlyName = friendlyName;
        updated(listener, Channel.UpdateReason.FRIENDLY_NAME);
    }

    @Implementation
    protected void nativeSetUniqueName(String uniqueName, StatusListener listener) {
        if (!exists(ref(), listener)) return;
        ChannelData other = uniqueName == null ? null : ref().service().channel(uniqueName);
        if (other != null && other != data()) {
            listener.onError(StandIn.error(409, "Unique name already taken: " + uniqueName));
            return;
        }
        data().uniqueName = uniqueName;
        updated(listener, Channel.UpdateReason.UNIQUE_NAME);
    }

    @Implementation
    protected void nativeSetAttributes(String attributes, StatusListener listener) {
        if (!exists(ref(), listener)) return;
        data().attributes = attributes;
        updated(listener, Channel.UpdateReason.ATTRIBUTES);
    }

    @Implementation
    protected void nativeSetNotificationLevel(Channel.NotificationLevel level, StatusListener listener) {
        if (!exists(ref(), listener)) return;
        MemberData me = ref().me();
        if (me == null) {
            listener.onError(StandIn.error(403, "Not a member of " + data().sid));
            return;
        }
        me.notificationLevel = level;
        updated(listener, Channel.UpdateReason.NOTIFICATION_LEVEL);
    }

    @Implementation
    protected void nativeJoin(StatusListener listener) {
        Ref r = ref();
        if (!exists(r, listener)) return;
        if (!r.channel.visibleTo(r.client.identity)) {
            listener.onError(StandIn.error(403, "Private channel needs an invitation: " + r.channel.sid));
            return;
        }
        if (r.me() == null) {
            StandIn.addMember(r.service(), r.channel, r.client.identity, Attributes.DEFAULT.toString());
        }
        listener.onSuccess();
    }

    @Implementation
    protected void nativeLeave(StatusListener listener) {
        Ref r = ref();
        if (!exists(r, listener)) return;
        MemberData me = r.me();
        if (me == null) {
            listener.onError(StandIn.error(404, "Not a member of " + r.channel.sid));
            return;
        }
        StandIn.removeMember(r.service(), r.channel, me);
        listener.onSuccess();
    }

    @Implementation
    protected void nativeDestroy(StatusListener listener) {
        Ref r = ref();
        if (!exists(r, listener)) return;
        Service s = r.service();
        List<Client> subscribers = new ArrayList<>();
        StandIn.toSubscribers(s, r.channel, subscribers::add);
        s.channels.remove(r.channel.sid);
        listener.onSuccess();
        for (Client c : subscribers) {
            c.listener.onChannelDeleted(StandIn.channel(c, r.channel));
        }
    }

    @Implementation
    protected void nativeDeclineInvitation(StatusListener listener) {
        Ref r = ref();
        if (!exists(r, listener)) return;
        if (!r.channel.invited.remove(r.client.identity)) {
            listener.onError(StandIn.error(404, "No invitation to " + r.channel.sid));
            return;
        }
        listener.onSuccess();
    }

    /** onTypingStarted to the other members, and onTypingEnded after the typing timeout. */
    @Implementation
    protected void typing() {
        Ref r = ref();
        MemberData me = r.me();
        if (me == null) return;
        if (me.typingEnd == null) {
            StandIn.toChannelListeners(r.service(), r.channel, (c, l) -> {
                if (!c.identity.equals(me.identity)) {
                    l.onTypingStarted(StandIn.channel(c, r.channel), StandIn.member(c, r.channel, me));
                }
            });
        }
        StandIn.main.removeCallbacks(me.typingEnd);
        me.typingEnd = StandIn.later(StandIn.TYPING_TIMEOUT_MS, () -> StandIn.endTyping(r.service(), r.channel, me));
    }

    @Implementation
    protected void nativeGetMessagesCount(CallbackListener<Long> listener) {
        listener.onSuccess((long) data().messages.size());
    }

    @Implementation
    protected void nativeGetUnconsumedMessagesCount(CallbackListener<Long> listener) {
        listener.onSuccess(data().unconsumed(ref().client.identity));
    }

    @Implementation
    protected void nativeGetMembersCount(CallbackListener<Long> listener) {
        listener.onSuccess((long) data().members.size());
    }

    @Implementation
    protected Messages nativeGetMessages() {
        return StandIn.messages(ref().client, data());
    }

    @Implementation
    protected Members nativeGetMembers() {
        return StandIn.members(ref().client, data());
    }

    @Implementation
    protected void nativeDispose() {
        StandIn.dispose(realChannel);
    }
}
