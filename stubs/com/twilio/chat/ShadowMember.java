/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers Member's native methods under Robolectric.
 */
package com.twilio.chat;

import com.twilio.chat.StandIn.MemberData;
import com.twilio.chat.StandIn.Ref;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Member.class)
public class ShadowMember {
    @RealObject private Member realMember;

    private Ref ref() {
        return StandIn.ref(realMember);
    }

    private MemberData data() {
        return (MemberData) ref().data;
    }

    @Implementation
    protected String getSid() {
        return data().sid;
    }

    @Implementation
    protected String getIdentity() {
        return data().identity;
    }

    @Implementation
    protected Member.Type getType() {
        // Always CHAT in this stub, while the real Member reports the member's own kind, such as
        // SMS or WhatsApp for members joined through those.
        return Member.Type.CHAT;
    }

    @Implementation
    protected Long nativeGetLastConsumedMessageIndex() {
        return data().consumedIndex;
    }

    @Implementation
    protected String nativeGetLastConsumptionTimestamp() {
        return data().consumedAt;
    }

    @Implementation
    protected Channel nativeGetChannel() {
        return StandIn.channel(ref().client, ref().channel);
    }

    @Implementation
    protected String nativeGetAttributes() {
        return data().attributes;
    }

    @Implementation
    protected void nativeUpdateAttributes(String attributes, StatusListener listener) {
        Ref r = ref();
        MemberData m = data();
        m.attributes = attributes;
        listener.onSuccess();
        StandIn.toChannelListeners(r.service(), r.channel,
                (c, l) -> l.onMemberUpdated(StandIn.member(c, r.channel, m), Member.UpdateReason.ATTRIBUTES));
    }

    @Implementation
    protected void nativeGetUserDescriptor(CallbackListener<UserDescriptor> listener) {
        ShadowUsers.userDescriptor(ref().client, data().identity, listener);
    }

    @Implementation
    protected void nativeGetAndSubscribeUser(CallbackListener<User> listener) {
        ShadowUsers.subscribe(ref().client, data().identity, listener);
    }

    @Implementation
    protected void nativeDispose() {
        StandIn.dispose(realMember);
    }
}
