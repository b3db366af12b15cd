/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers Message's native methods under Robolectric.
 */
package com.twilio.chat;

import com.twilio.chat.StandIn.MessageData;
import com.twilio.chat.StandIn.Ref;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Message.class)
public class ShadowMessage {
    @RealObject private Message realMessage;

    private MessageData data() {
        return (MessageData) StandIn.ref(realMessage).data;
    }

    @Implementation
    protected String getSid() {
        return data().sid;
    }

    @Implementation
    protected String getAuthor() {
        return data().author;
    }

    @Implementation
    protected String getMessageBody() {
        return data().body;
    }

    @Implementation
    protected long getMessageIndex() {
        return data().index;
    }

    @Implementation
    protected Channel nativeGetChannel() {
        Ref r = StandIn.ref(realMessage);
        return StandIn.channel(r.client, r.channel);
    }

    @Implementation
    protected void nativeUpdateMessageBody(String body, StatusListener listener) {
        Ref r = StandIn.ref(realMessage);
        MessageData m = data();
        if (!r.channel.messages.contains(m)) {
            listener.onError(StandIn.error(404, "Message not found: " + m.sid));
            return;
        }
        m.body = body;
        // The listener hears success at once, before the method returns, unlike the Twilio
        // library, which answers after the chat service replies.
        listener.onSuccess();
        StandIn.toChannelListeners(r.service(), r.channel,
                (c, l) -> l.onMessageUpdated(StandIn.message(c, r.channel, m), Message.UpdateReason.BODY));
    }

    @Implementation
    protected void nativeDispose() {
        StandIn.dispose(realMessage);
    }
}
