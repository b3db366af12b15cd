/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers Members' native methods under Robolectric.
 */
package com.twilio.chat;

import com.twilio.chat.StandIn.MemberData;
import com.twilio.chat.StandIn.Ref;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Members.class)
public class ShadowMembers {
    @RealObject private Members realMembers;

    private Ref ref() {
        return StandIn.ref(realMembers);
    }

    @Implementation
    protected Channel nativeGetChannel() {
        return StandIn.channel(ref().client, ref().channel);
    }

    @Implementation
    protected List<Member> nativeGetMembersList() {
        Ref r = ref();
        List<Member> list = new ArrayList<>();
        for (MemberData m : r.channel.members.values()) {
            list.add(StandIn.member(r.client, r.channel, m));
        }
        return list;
    }

    @Implementation
    protected Member nativeGetMember(String identity) {
        Ref r = ref();
        MemberData m = r.channel.members.get(identity);
        return m == null ? null : StandIn.member(r.client, r.channel, m);
    }

    /** False, after answering the listener, unless the channel exists and the user can join it. */
    private boolean canJoin(Ref r, String identity, StatusListener listener) {
        if (!ShadowChannel.exists(r, listener)) return false;
        if (!r.service().users.containsKey(identity)) {
            listener.onError(StandIn.error(404, "User not found: " + identity));
            return false;
        }
        if (r.channel.members.containsKey(identity)) {
            listener.onError(StandIn.error(409, "Already a member: " + identity));
            return false;
        }
        return true;
    }

    private static String identity(Member member) {
        return ((MemberData) StandIn.ref(member).data).identity;
    }

    @Implementation
    protected void nativeAdd(Member member, StatusListener listener) {
        nativeAddByIdentity(identity(member), Attributes.DEFAULT.toString(), listener);
    }

    @Implementation
    protected void nativeAddByIdentity(String identity, String attributes, StatusListener listener) {
        Ref r = ref();
        if (!canJoin(r, identity, listener)) return;
        StandIn.addMember(r.service(), r.channel, identity, attributes);
        // Success is reported at once, before the method returns, in this stub, unlike the Twilio
        // library, which answers only after the chat service replies.
        listener.onSuccess();
    }

    @Implementation
    protected void nativeInvite(Member member, StatusListener listener) {
        nativeInviteByIdentity(identity(member), listener);
    }

    @Implementation
    protected void nativeInviteByIdentity(String identity, StatusListener listener) {
        Ref r = ref();
        if (!canJoin(r, identity, listener)) return;
        r.channel.invited.add(identity);
        listener.onSuccess();
        StandIn.toUserClients(r.service(), identity, c -> c.listener.onChannelInvited(StandIn.channel(c, r.channel)));
    }

    @Implementation
    protected void nativeRemove(Member member, StatusListener listener) {
        nativeRemoveByIdentity(identity(member), listener);
    }

    @Implementation
    protected void nativeRemoveByIdentity(String identity, StatusListener listener) {
        Ref r = ref();
        if (!ShadowChannel.exists(r, listener)) return;
        MemberData m = r.channel.members.get(identity);
        if (m == null) {
            listener.onError(StandIn.error(404, "Not a member: " + identity));
            return;
        }
        StandIn.removeMember(r.service(), r.channel, m);
        listener.onSuccess();
    }

    @Implementation
    protected void nativeDispose() {
        StandIn.dispose(realMembers);
    }
}
