/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers Messages' native methods under Robolectric.
 */
package com.twilio.chat;

import com.twilio.chat.StandIn.ChannelData;
import com.twilio.chat.StandIn.MemberData;
import com.twilio.chat.StandIn.MessageData;
import com.twilio.chat.StandIn.Ref;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Messages.class)
public class ShadowMessages {
    @RealObject private Messages realMessages;

    private Ref ref() {
        return StandIn.ref(realMessages);
    }

    /** The calling user's member in the channel, or null after answering the listener. */
    private MemberData member(CallbackListener<?> listener) {
        Ref r = ref();
        MemberData me = r.channelExists() ? r.me() : null;
        if (me == null) listener.onError(StandIn.error(403, "Not a member of " + r.channel.sid));
        return me;
    }

    @Implementation
    protected void nativeSendMessage(Message.Options options, CallbackListener<Message> listener) {
        Ref r = ref();
        MemberData me = member(listener);
        if (me == null) return;
        ChannelData ch = r.channel;
        MessageData m = new MessageData();
        m.sid = r.service().newSid("IM");
        m.index = ch.nextIndex++;
        m.author = me.identity;
        // Only the body is read from the options; attributes or media set on them are dropped in
        // this stub, while the Twilio library sends them with the message.
        m.body = options.body;
        m.date = StandIn.iso(r.service().now());
        ch.messages.add(m);
        // The sender hears success at once, before this method returns, unlike the Twilio library,
        // which answers after the chat service replies.
        listener.onSuccess(StandIn.message(r.client, ch, m));
        StandIn.toChannelListeners(r.service(), ch, (c, l) -> l.onMessageAdded(StandIn.message(c, ch, m)));
        StandIn.toSubscribers(r.service(), ch,
                c -> c.listener.onChannelUpdated(StandIn.channel(c, ch), Channel.UpdateReason.LAST_MESSAGE));
        StandIn.endTyping(r.service(), ch, me);
    }

    @Implementation
    protected void nativeRemoveMessage(Message message, StatusListener listener) {
        Ref r = ref();
        MessageData m = (MessageData) StandIn.ref(message).data;
        if (!r.channel.messages.remove(m)) {
            listener.onError(StandIn.error(404, "Message not found: " + m.sid));
            return;
        }
        listener.onSuccess();
        StandIn.toChannelListeners(r.service(), r.channel,
                (c, l) -> l.onMessageDeleted(StandIn.message(c, r.channel, m)));
    }

    /** The messages that pass the filter, oldest first, at most count of them from the chosen end. */
    private void answer(Predicate<MessageData> filter, int count, boolean newest,
                        CallbackListener<List<Message>> listener) {
        Ref r = ref();
        List<MessageData> found = new ArrayList<>();
        for (MessageData m : r.channel.messages) {
            if (filter.test(m)) found.add(m);
        }
        int n = Math.max(0, Math.min(count, found.size()));
        List<Message> page = new ArrayList<>();
        for (MessageData m : newest ? found.subList(found.size() - n, found.size()) : found.subList(0, n)) {
            page.add(StandIn.message(r.client, r.channel, m));
        }
        listener.onSuccess(page);
    }

    @Implementation
    protected void nativeGetLastMessages(int count, CallbackListener<List<Message>> listener) {
        answer(m -> true, count, true, listener);
    }

    @Implementation
    protected void nativeGetMessagesBefore(long anchor, int count, CallbackListener<List<Message>> listener) {
        answer(m -> m.index <= anchor, count, true, listener);
    }

    @Implementation
    protected void nativeGetMessagesAfter(long anchor, int count, CallbackListener<List<Message>> listener) {
        answer(m -> m.index >= anchor, count, false, listener);
    }

    @Implementation
    protected void nativeGetMessageByIndex(long index, CallbackListener<Message> listener) {
        Ref r = ref();
        for (MessageData m : r.channel.messages) {
            if (m.index == index) {
                listener.onSuccess(StandIn.message(r.client, r.channel, m));
                return;
            }
        }
        listener.onError(StandIn.error(404, "No message at index " + index));
    }

    @Implementation
    protected Long nativeGetLastConsumedMessageIndex() {
        MemberData me = ref().me();
        return me == null ? null : me.consumedIndex;
    }

    /** Sets the calling member's consumed index, answers it and tells the channel's listeners. */
    private void consume(CallbackListener<Long> listener, boolean advance, Long index) {
        Ref r = ref();
        MemberData me = member(listener);
        if (me == null) return;
        if (!advance || me.consumedIndex == null || (index != null && index > me.consumedIndex)) {
            me.consumedIndex = index;
        }
        me.consumedAt = StandIn.iso(r.service().now());
        listener.onSuccess(me.consumedIndex);
        StandIn.toChannelListeners(r.service(), r.channel, (c, l) -> l.onMemberUpdated(
                StandIn.member(c, r.channel, me), Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX));
    }

    @Implementation
    protected void nativeSetLastConsumedMessageIndexWithResult(long index, CallbackListener<Long> listener) {
        consume(listener, false, index);
    }

    @Implementation
    protected void nativeAdvanceLastConsumedMessageIndexWithResult(long index, CallbackListener<Long> listener) {
        consume(listener, true, index);
    }

    @Implementation
    protected void nativeSetAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        MessageData last = ref().channel.last();
        consume(listener, true, last == null ? null : last.index);
    }

    @Implementation
    protected void nativeSetNoMessagesConsumedWithResult(CallbackListener<Long> listener) {
        consume(listener, false, null);
    }

    @Implementation
    protected void nativeDispose() {
        StandIn.dispose(realMessages);
    }
}
