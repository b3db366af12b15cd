/*
 * Covers channel behavior across two clients in one service: sending and paging messages, editing
 * and removing them, the last-consumed index, member management, member attributes and users, and
 * logging when disposed objects are disposed again. Each test instance builds its own service, two
 * clients and a public channel named room that is created but not joined; join looks it up by that
 * unique name. A recorder ChannelListener usually writes the second client's channel events into
 * heard, and LINE renders a message as author:body for list comparisons.
 */
package com.twilio.chat;

import static com.twilio.chat.Chat.channel;
import static com.twilio.chat.Chat.client;
import static com.twilio.chat.Chat.join;
import static com.twilio.chat.Chat.map;
import static com.twilio.chat.Chat.newService;
import static com.twilio.chat.Chat.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.twilio.chat.Chat.Got;
import com.twilio.chat.Chat.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final String service = newService();
    private final ChatClient alice = client("alice", service);
    private final ChatClient bob = client("bob", service);
    private final Channel room = channel(alice, "room", Channel.ChannelType.PUBLIC);
    private final List<String> heard = new ArrayList<>();
    private static final Function<Message, String> LINE = m -> m.getAuthor() + ":" + m.getMessageBody();

    /**
     * Waits for the send to be confirmed and fails the test on an error, so the returned message
     * already carries its index.
     */
    private Message send(Channel channel, String body) {
        Got<Message> sent = new Got<>();
        channel.getMessages().sendMessage(new Message.Options().withBody(body), sent);
        return sent.get();
    }

    @Test
    public void sendsAndReadsBackBetweenClients() {
        Channel mine = join(alice, "room");
        Channel theirs = join(bob, "room");
        theirs.addListener(recorder(ChannelListener.class, heard));
        for (String body : new String[] {"m0", "m1", "m2", "m3"}) send(mine, body);
        Message reply = send(theirs, "m4");
        // The four earlier sends took indices 0 to 3, so the reply gets index 4 and names bob as
        // author.
        assertEquals(Arrays.asList(4L, "bob", theirs),
                Arrays.asList(reply.getMessageIndex(), reply.getAuthor(), reply.getChannel()));
        // The recorder's first entry is skipped; the next five are the additions in send order,
        // including the listening client's own message.
        assertEquals(Arrays.asList("onMessageAdded m0", "onMessageAdded m1", "onMessageAdded m2", "onMessageAdded m3",
                "onMessageAdded m4"), heard.subList(1, 6));

        Messages messages = mine.getMessages();
        Got<List<Message>> last = new Got<>();
        Got<List<Message>> before = new Got<>();
        Got<List<Message>> after = new Got<>();
        Got<Message> byIndex = new Got<>();
        Got<Message> missing = new Got<>();
        // All five requests are issued before the first get() idles the looper, which delivers
        // every answer.
        messages.getLastMessages(2, last);
        messages.getMessagesBefore(2, 2, before);
        messages.getMessagesAfter(3, 5, after);
        messages.getMessageByIndex(1, byIndex);
        messages.getMessageByIndex(9, missing);
        // Five messages exist at indices 0 to 4: the last two are 3 and 4; before(2, 2) returns
        // indices 1 and 2, so the given index is included; after(3, 5) starts at index 3 and stops
        // at the end, giving only two.
        assertEquals(Arrays.asList("alice:m3", "bob:m4"), map(last.get(), LINE));
        assertEquals(Arrays.asList("alice:m1", "alice:m2"), map(before.get(), LINE));
        assertEquals(Arrays.asList("alice:m3", "bob:m4"), map(after.get(), LINE));
        assertEquals("m1", byIndex.get().getMessageBody());
        // Index 9 lies past the last index, 4, and fails with code 404.
        assertEquals(404, missing.error().getCode());
    }

    @Test
    public void updatesAndRemovesMessagesWithEvents() {
        Channel mine = join(alice, "room");
        join(bob, "room").addListener(recorder(ChannelListener.class, heard));
        Message message = send(mine, "draft");
        Status updated = new Status();
        message.updateMessageBody("final", updated);
        updated.ok();
        Status removed = new Status();
        mine.getMessages().removeMessage(message, removed);
        removed.ok();
        // After the edit, the deleted message is described by its new body, and the update names
        // the BODY reason; removing it a second time then fails with code 404.
        assertEquals(Arrays.asList("onMessageAdded draft", "onMessageUpdated final BODY", "onMessageDeleted final"),
                heard.subList(1, 4));
        Status again = new Status();
        mine.getMessages().removeMessage(message, again);
        assertEquals(404, again.failed());
    }

    @Test
    public void refusesToSendOutsideTheChannelOrWithoutOptions() {
        Got<Message> refused = new Got<>();
        room.getMessages().sendMessage(new Message.Options().withBody("hi"), refused);
        // The channel was created by this client but never joined, so sending fails with code 403;
        // null options are rejected with an exception at once.
        assertEquals(403, refused.error().getCode());
        assertThrows(IllegalArgumentException.class, () -> room.getMessages().sendMessage(null, new Got<>()));
    }

    @Test
    public void tracksTheConsumedIndex() {
        Channel mine = join(alice, "room");
        join(bob, "room").addListener(recorder(ChannelListener.class, heard));
        for (String body : new String[] {"a", "b", "c"}) send(mine, body);
        Messages messages = mine.getMessages();
        assertNull(messages.getLastConsumedMessageIndex());
        List<Long> answers = new ArrayList<>();
        List<Long> unconsumed = new ArrayList<>();
        List<Long> memberIndex = new ArrayList<>();
        // Each step changes the index, asks for the unread count, then reads the member's own
        // index: set to 1 gives 1 with one unread (index 2); advancing to 0 leaves it at 1;
        // setting all consumed gives 2 with 0 unread; setting none clears both index and count to
        // null.
        List<Consumer<Got<Long>>> calls = Arrays.asList(
                got -> messages.setLastConsumedMessageIndexWithResult(1, got),
                got -> messages.advanceLastConsumedMessageIndexWithResult(0, got),
                messages::setAllMessagesConsumedWithResult, messages::setNoMessagesConsumedWithResult);
        for (Consumer<Got<Long>> call : calls) {
            Got<Long> answer = new Got<>();
            Got<Long> count = new Got<>();
            call.accept(answer);
            mine.getUnconsumedMessagesCount(count);
            answers.add(answer.get());
            unconsumed.add(count.get());
            memberIndex.add(mine.getMembers().getMember("alice").getLastConsumedMessageIndex());
        }
        assertEquals(Arrays.asList(1L, 1L, 2L, null), answers);
        assertEquals(Arrays.asList(1L, 1L, 0L, null), unconsumed);
        assertEquals(answers, memberIndex);
        assertEquals("onMemberUpdated alice LAST_CONSUMED_MESSAGE_INDEX", heard.get(heard.size() - 1));
        assertNotNull(mine.getMembers().getMember("alice").getLastConsumptionTimestamp());
    }

    @Test
    public void managesMembersWithEvents() {
        ChatClient carol = client("carol", service);
        Channel mine = join(alice, "room");
        // A second channel lets bob be added to room through a Member taken from another channel.
        Channel other = channel(alice, "other", Channel.ChannelType.PUBLIC);
        join(bob, "other");
        mine.addListener(recorder(ChannelListener.class, heard));
        List<String> carolHeard = new ArrayList<>();
        carol.addListener(recorder(ChatClientListener.class, carolHeard));
        Members members = mine.getMembers();
        assertSame(mine, members.getChannel());

        Status[] answers = {new Status(), new Status(), new Status(), new Status(), new Status()};
        // Five changes are queued before any ok(); the first ok() idles the looper and the rest
        // find their answers already set.
        members.add(other.getMembers().getMember("bob"), answers[0]);
        members.inviteByIdentity("carol", answers[1]);
        members.removeByIdentity("bob", answers[2]);
        members.addByIdentity("carol", answers[3]);
        members.remove(members.getMember("carol"), answers[4]);
        for (Status answer : answers) answer.ok();
        // Room's listener hears only membership changes, in order; the invitation to carol appears
        // on carol's client instead, as onChannelInvited followed by onChannelJoined once carol is
        // added.
        assertEquals(Arrays.asList("onMemberAdded bob", "onMemberDeleted bob", "onMemberAdded carol",
                "onMemberDeleted carol"), heard.subList(1, 5));
        assertEquals(Arrays.asList("onChannelInvited room", "onChannelJoined room"),
                Chat.only(carolHeard, "onChannel"));

        Status unknown = new Status();
        members.addByIdentity("nobody", unknown);
        // An identity no client was made for fails with 404, inviting a current member fails with
        // 409, and removing bob a second time fails with 404, leaving alice as the only member.
        assertEquals(404, unknown.failed());
        Status twice = new Status();
        members.invite(members.getMember("alice"), twice);
        assertEquals(409, twice.failed());
        Status notMember = new Status();
        members.removeByIdentity("bob", notMember);
        assertEquals(404, notMember.failed());
        assertEquals(Collections.singletonList("alice"), map(members.getMembersList(), Member::getIdentity));
    }

    @Test
    public void memberAttributesAndUser() throws Exception {
        join(alice, "room");
        Channel theirs = join(bob, "room");
        theirs.addListener(recorder(ChannelListener.class, heard));
        // getMembersByIdentity searches across the client's channels; alice has joined only room
        // here, so entry 0 is the member in room.
        Member me = alice.getChannels().getMembersByIdentity("alice").get(0);
        assertEquals(Member.Type.CHAT, me.getType());
        assertTrue(me.getSid().startsWith("MB"));
        Status set = new Status();
        me.setAttributes(new Attributes(new JSONObject("{\"role\":\"host\"}")), set);
        set.ok();
        // The listener records the attribute change at index 1, and the other client's copy of the
        // member reads the new role.
        assertEquals("onMemberUpdated alice ATTRIBUTES", heard.get(1));
        assertEquals("host", theirs.getMembers().getMember("alice").getAttributes().getJSONObject().getString("role"));

        Member bobMember = theirs.getMembers().getMember("bob");
        Got<UserDescriptor> descriptor = new Got<>();
        // The descriptor and the subscribed User are reached from different copies of the bob
        // member, and both report identity bob.
        me.getChannel().getMembers().getMember("bob").getUserDescriptor(descriptor);
        assertEquals("bob", descriptor.get().getIdentity());
        Got<User> user = new Got<>();
        bobMember.getAndSubscribeUser(user);
        assertEquals("bob", user.get().getIdentity());
    }

    @Test
    public void disposedObjectsLogTheirMisuse() {
        Channel mine = join(alice, "room");
        Message message = send(mine, "hi");
        Got<Paginator<ChannelDescriptor>> page = new Got<>();
        alice.getChannels().getPublicChannelsList(page);
        // The message, the member, both lists, the channel, the paginator and the client's
        // Channels and Users are each disposed twice after the log is cleared.
        List<Disposable> all = Arrays.asList(message, mine.getMembers().getMember("alice"), mine.getMessages(),
                mine.getMembers(), mine, page.get(), alice.getChannels(), alice.getUsers());
        ShadowLog.clear();
        for (Disposable disposable : all) {
            disposable.dispose();
            disposable.dispose();
        }
        for (String tag : new String[] {"Message", "Member", "Messages", "Members", "Channel", "Channels", "Users"}) {
            // Under each of these tags the first entry is the misuse message naming dispose; the
            // paginator words its message differently.
            assertEquals(tag, "Attempt to use disposed object in " + tag + "#dispose",
                    ShadowLog.getLogsForTag(tag).get(0).msg);
        }
        assertEquals("Attempt to dispose already disposed object in Paginator#dispose",
                ShadowLog.getLogsForTag("Paginator").get(0).msg);
    }
}
