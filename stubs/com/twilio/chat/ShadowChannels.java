/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers Channels' native methods under Robolectric.
 */
package com.twilio.chat;

import com.twilio.chat.StandIn.ChannelData;
import com.twilio.chat.StandIn.Client;
import com.twilio.chat.StandIn.MemberData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Channels.class)
public class ShadowChannels {
    @RealObject private Channels realChannels;

    private Client client() {
        return StandIn.ref(realChannels).client;
    }

    @Implementation
    protected void nativeCreateChannel(String friendlyName, String uniqueName, String attributes, int type,
                                       CallbackListener<Channel> listener) {
        Client c = client();
        if (uniqueName != null && c.service.channel(uniqueName) != null) {
            listener.onError(StandIn.error(409, "Unique name already taken: " + uniqueName));
            return;
        }
        ChannelData ch = new ChannelData();
        ch.sid = c.service.newSid("CH");
        ch.friendlyName = friendlyName;
        ch.uniqueName = uniqueName;
        ch.attributes = attributes != null ? attributes : Attributes.DEFAULT.toString();
        ch.type = Channel.ChannelType.fromInt(type);
        ch.createdBy = c.identity;
        ch.dateCreated = ch.dateUpdated = StandIn.iso(c.service.now());
        c.service.channels.put(ch.sid, ch);
        Channel channel = StandIn.channel(c, ch);
        listener.onSuccess(channel);
        c.listener.onChannelAdded(channel);
    }

    @Implementation
    protected void nativeGetChannel(String channelSidOrUniqueName, CallbackListener<Channel> listener) {
        Client c = client();
        ChannelData ch = c.service.channel(channelSidOrUniqueName);
        if (ch == null) {
            listener.onError(StandIn.error(404, "Channel not found: " + channelSidOrUniqueName));
        } else if (!ch.visibleTo(c.identity)) {
            listener.onError(StandIn.error(403, "Private channel: " + channelSidOrUniqueName));
        } else {
            listener.onSuccess(StandIn.channel(c, ch));
        }
    }

    @Implementation
    protected void nativeGetPublicChannelsList(String pageToken,
                                               CallbackListener<Paginator<ChannelDescriptor>> listener) {
        // pageToken is ignored: both list calls here always start from a fixed first page, where
        // the real library fetches the page the token names.
        StandIn.page(realChannels, "public:0:", listener);
    }

    @Implementation
    protected void nativeGetUserChannelsList(String pageToken,
                                             CallbackListener<Paginator<ChannelDescriptor>> listener) {
        StandIn.page(realChannels, "user:0:", listener);
    }

    @Implementation
    protected List<Channel> nativeGetSubscribedChannels() {
        Client c = client();
        List<Channel> list = new ArrayList<>();
        for (ChannelData ch : c.service.channels.values()) {
            if (ch.status(c.identity) != Channel.ChannelStatus.NOT_PARTICIPATING) list.add(StandIn.channel(c, ch));
        }
        return list;
    }

    @Implementation
    protected List<Channel> nativeGetSubscribedChannelsSortedBy(Channels.SortCriterion criterion,
                                                                Channels.SortOrder order) {
        Function<ChannelData, String> key = criterion == Channels.SortCriterion.LAST_MESSAGE
                ? ch -> ch.last() == null ? null : ch.last().date
                : criterion == Channels.SortCriterion.FRIENDLY_NAME ? ch -> ch.friendlyName : ch -> ch.uniqueName;
        Comparator<Channel> byKey = Comparator.comparing(channel -> key.apply(StandIn.ref(channel).channel),
                Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        List<Channel> list = nativeGetSubscribedChannels();
        list.sort(order == Channels.SortOrder.ASCENDING ? byKey : byKey.reversed());
        return list;
    }

    @Implementation
    protected List<Member> nativeGetMembersByIdentity(String identity) {
        Client c = client();
        List<Member> list = new ArrayList<>();
        for (Channel channel : nativeGetSubscribedChannels()) {
            ChannelData ch = StandIn.ref(channel).channel;
            MemberData m = ch.members.get(identity);
            if (m != null) list.add(StandIn.member(c, ch, m));
        }
        return list;
    }

    @Implementation
    protected void nativeDispose() {
        StandIn.dispose(realChannels);
    }
}
