/*
 * Exercises channels through two clients, alice and bob, on one fresh service. It covers creation
 * and lookup, paged and sorted lists, and updates seen by the other client. It also covers
 * joining, inviting and leaving, typing and counts, listener removal, parcelling, enum codes,
 * synchronization order and fallback attributes. Results are read through Got and Status objects,
 * and listener events are recorded as text lines into heard or other, then checked in order.
 */
package com.twilio.chat;

import static com.twilio.chat.Chat.channel;
import static com.twilio.chat.Chat.client;
import static com.twilio.chat.Chat.idle;
import static com.twilio.chat.Chat.join;
import static com.twilio.chat.Chat.map;
import static com.twilio.chat.Chat.newService;
import static com.twilio.chat.Chat.only;
import static com.twilio.chat.Chat.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.twilio.chat.Channel.ChannelStatus;
import com.twilio.chat.Channel.ChannelType;
import com.twilio.chat.Chat.Got;
import com.twilio.chat.Chat.Status;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * JUnit runs each test method on a fresh instance, so every test gets a new service with its
     * own alice and bob.
     */
    private final String service = newService();
    private final ChatClient alice = client("alice", service);
    private final ChatClient bob = client("bob", service);
    private final List<String> heard = new ArrayList<>();

    @Test
    public void createsAndFindsChannels() throws Exception {
        alice.addListener(recorder(ChatClientListener.class, heard));
        Got<Channel> built = new Got<>();
        alice.getChannels().channelBuilder().withFriendlyName("Team").withUniqueName("team").withType(ChannelType.PRIVATE)
                .withAttributes(new Attributes(new JSONObject("{\"topic\":\"plans\"}"))).build(built);
        Channel team = built.get();
        assertEquals("plans", team.getAttributes().getJSONObject().getString("topic"));
        assertEquals(Arrays.asList("team", ChannelType.PRIVATE, "alice", ChannelStatus.NOT_PARTICIPATING),
                Arrays.asList(team.getUniqueName(), team.getType(), team.getCreatedBy(), team.getStatus()));
        assertNotNull(team.getDateCreatedAsDate());
        assertEquals(Collections.singletonList("onChannelAdded Team"), only(heard, "onChannelAdded"));

        Got<Channel> plain = new Got<>();
        alice.getChannels().createChannel("Lobby", ChannelType.PUBLIC, plain);
        // createChannel sets no unique name, so getUniqueName returns null.
        assertNull(plain.get().getUniqueName());
        // Lookup by SID and lookup by unique name both return the very same Channel object, not an
        // equal copy.
        for (String key : new String[] {team.getSid(), "team"}) {
            Got<Channel> found = new Got<>();
            alice.getChannels().getChannel(key, found);
            assertSame(team, found.get());
        }
        Got<Channel> unknown = new Got<>();
        alice.getChannels().getChannel("nowhere", unknown);
        // An unknown key fails with code 404 rather than yielding null.
        assertEquals(404, unknown.error().getCode());
        Got<Channel> taken = new Got<>();
        alice.getChannels().channelBuilder().withUniqueName("team").build(taken);
        // A second channel that asks for the unique name team fails with 409.
        assertEquals(409, taken.error().getCode());
    }

    @Test
    public void listsChannelsInPages() {
        // Creates seven channels, c0 to c6, and only c6 is private; the six public ones fill a
        // first page of 5 and a second page of 1.
        for (int i = 0; i < 7; i++) channel(alice, "c" + i, i < 6 ? ChannelType.PUBLIC : ChannelType.PRIVATE);
        Got<Paginator<ChannelDescriptor>> first = new Got<>();
        alice.getChannels().getPublicChannelsList(first);
        assertEquals(5, first.get().getPageSize());
        assertTrue(first.value.hasNextPage());
        Got<Paginator<ChannelDescriptor>> second = new Got<>();
        first.value.requestNextPage(second);
        assertEquals(1, second.get().getPageSize());
        // The sixth public channel, c5, lands alone on the second page, so pages follow creation
        // order.
        assertEquals("c5", second.value.getItems().get(0).getFriendlyName());
        // Asking past the last page throws IllegalStateException at once instead of reporting
        // through the callback.
        assertThrows(IllegalStateException.class, () -> second.value.requestNextPage(new Got<>()));

        // Alice created all seven without joining any, so after she joins c6 it is the first entry
        // of her own list, with one member, no messages and status JOINED.
        join(alice, "c6");
        Got<Paginator<ChannelDescriptor>> mine = new Got<>();
        alice.getChannels().getUserChannelsList(mine);
        ChannelDescriptor descriptor = mine.get().getItems().get(0);
        assertEquals(Arrays.asList("c6", 1L, 0L, ChannelStatus.JOINED), Arrays.asList(descriptor.getUniqueName(),
                descriptor.getMembersCount(), descriptor.getMessagesCount(), descriptor.getStatus()));
        Got<Channel> got = new Got<>();
        // A descriptor only summarises a channel; getChannel fetches the full Channel.
        descriptor.getChannel(got);
        assertEquals("c6", got.get().getFriendlyName());
    }

    private List<String> sorted(Channels.SortCriterion criterion, Channels.SortOrder order) {
        return map(alice.getChannels().getSubscribedChannelsSortedBy(criterion, order), Channel::getFriendlyName);
    }

    @Test
    public void sortsSubscribedChannelsAndFindsMembers() {
        for (String name : new String[] {"b", "c", "a"}) {
            channel(alice, name, ChannelType.PUBLIC);
            join(alice, name);
        }
        join(bob, "c");
        Got<Message> message = new Got<>();
        join(alice, "b").getMessages().sendMessage(new Message.Options().withBody("hi"), message);
        message.get();
        Channels channels = alice.getChannels();
        assertEquals(Arrays.asList("b", "c", "a"), map(channels.getSubscribedChannels(), Channel::getFriendlyName));
        assertEquals(Arrays.asList("a", "b", "c"),
                sorted(Channels.SortCriterion.FRIENDLY_NAME, Channels.SortOrder.ASCENDING));
        assertEquals(Arrays.asList("c", "b", "a"),
                sorted(Channels.SortCriterion.UNIQUE_NAME, Channels.SortOrder.DESCENDING));
        assertEquals("b",
                sorted(Channels.SortCriterion.LAST_MESSAGE, Channels.SortOrder.DESCENDING).get(0));
        // Searching from alice's client finds one member named bob, in c, the only channel he
        // joined.
        List<Member> bobs = channels.getMembersByIdentity("bob");
        assertEquals(1, bobs.size());
        assertEquals("c", bobs.get(0).getChannel().getFriendlyName());
    }

    @Test
    public void settersReachTheOtherClient() throws Exception {
        Channel mine = channel(alice, "room", ChannelType.PUBLIC);
        Channel theirs = join(bob, "room");
        join(alice, "room");
        bob.addListener(recorder(ChatClientListener.class, heard));
        Status[] answers = {new Status(), new Status(), new Status(), new Status()};
        mine.setFriendlyName("Room", answers[0]);
        mine.setUniqueName("room2", answers[1]);
        mine.setAttributes(new Attributes(new JSONObject("{\"a\":1}")), answers[2]);
        mine.setNotificationLevel(Channel.NotificationLevel.MUTED, answers[3]);
        for (Status answer : answers) answer.ok();
        assertEquals(Arrays.asList("onChannelUpdated Room FRIENDLY_NAME", "onChannelUpdated Room UNIQUE_NAME",
                "onChannelUpdated Room ATTRIBUTES", "onChannelUpdated Room NOTIFICATION_LEVEL"),
                only(heard, "onChannelUpdated"));
        // The unique name and the attributes reach bob's copy, but his notification level stays
        // DEFAULT while alice's copy reads MUTED.
        assertEquals(Arrays.asList("room2", 1, Channel.NotificationLevel.DEFAULT), Arrays.asList(
                theirs.getUniqueName(), theirs.getAttributes().getJSONObject().getInt("a"), theirs.getNotificationLevel()));
        assertEquals(Channel.NotificationLevel.MUTED, mine.getNotificationLevel());
    }

    @Test
    public void joinsLeavesDestroysAndDeclines() {
        Channel open = channel(alice, "open", ChannelType.PUBLIC);
        Channel closed = channel(alice, "closed", ChannelType.PRIVATE);
        bob.addListener(recorder(ChatClientListener.class, heard));
        Got<Channel> refused = new Got<>();
        bob.getChannels().getChannel("closed", refused);
        // Bob may not fetch a private channel he does not belong to, and the lookup fails with
        // 403.
        assertEquals(403, refused.error().getCode());

        Channel bobsOpen = join(bob, "open");
        assertEquals(ChannelStatus.JOINED, bobsOpen.getStatus());
        Status left = new Status();
        bobsOpen.leave(left);
        left.ok();
        assertEquals(ChannelStatus.NOT_PARTICIPATING, bobsOpen.getStatus());

        Status invited = new Status();
        closed.getMembers().inviteByIdentity("bob", invited);
        invited.ok();
        // After leaving open, bob's only subscribed channel is the one he is invited to, hence
        // index 0.
        Channel bobsClosed = bob.getChannels().getSubscribedChannels().get(0);
        assertEquals(ChannelStatus.INVITED, bobsClosed.getStatus());
        Status declined = new Status();
        bobsClosed.declineInvitation(declined);
        declined.ok();
        assertEquals(ChannelStatus.NOT_PARTICIPATING, bobsClosed.getStatus());
        Status again = new Status();
        bobsClosed.declineInvitation(again);
        // Once the invitation is declined none remains, so a second decline fails with 404.
        assertEquals(404, again.failed());

        Status added = new Status();
        closed.getMembers().addByIdentity("bob", added);
        added.ok();
        Status leftClosed = new Status();
        bobsClosed.leave(leftClosed);
        leftClosed.ok();
        Status uninvited = new Status();
        bobsClosed.join(uninvited);
        // After leaving closed, bob cannot rejoin without a new invitation or addition, and the
        // join fails with 403.
        assertEquals(403, uninvited.failed());

        Status destroyed = new Status();
        open.destroy(destroyed);
        destroyed.ok();
        // Among bob's channel events only the joins, the invite and the deletion appear; his
        // leaves and the decline raise none.
        assertEquals(Arrays.asList("onChannelJoined open", "onChannelInvited closed", "onChannelJoined closed",
                "onChannelDeleted open"), only(heard, "onChannel"));
        Got<Channel> gone = new Got<>();
        alice.getChannels().getChannel("open", gone);
        // The destroyed channel is gone for its creator too.
        assertEquals(404, gone.error().getCode());
    }

    @Test
    public void typingCountsAndChannelListeners() {
        channel(alice, "room", ChannelType.PUBLIC);
        Channel mine = join(alice, "room");
        Channel theirs = join(bob, "room");
        ChannelListener listener = recorder(ChannelListener.class, heard);
        theirs.addListener(listener);
        mine.typing();
        idle();
        // Adding the listener gives onSynchronizationChanged first; onTypingStarted follows once
        // idle delivers alice's typing.
        assertEquals(Arrays.asList("onSynchronizationChanged room", "onTypingStarted room alice"), heard);
        // Advancing the main looper's clock by five seconds with no further typing yields
        // onTypingEnded as the third event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("onTypingEnded room alice", heard.get(2));

        Got<Message> sent = new Got<>();
        mine.getMessages().sendMessage(new Message.Options().withBody("one"), sent);
        sent.get();
        Got<Long> messages = new Got<>();
        Got<Long> unconsumed = new Got<>();
        Got<Long> members = new Got<>();
        mine.getMessagesCount(messages);
        mine.getUnconsumedMessagesCount(unconsumed);
        mine.getMembersCount(members);
        // The channel holds one message and two members, and the unconsumed count is null rather
        // than zero.
        assertEquals(Arrays.asList(1L, null, 2L), Arrays.asList(messages.get(), unconsumed.get(), members.get()));
        // The first message in a channel has index 0.
        assertEquals(Long.valueOf(0), mine.getLastMessageIndex());
        assertNotNull(mine.getLastMessageDate());

        theirs.removeListener(listener);
        heard.clear();
        mine.typing();
        idle();
        List<String> other = new ArrayList<>();
        theirs.addListener(recorder(ChannelListener.class, other));
        theirs.addListener(recorder(ChannelListener.class, other));
        // Removes both listeners just added; other.clear then drops whatever they recorded while
        // attached, so the empty checks below cover only later events.
        theirs.removeAllListeners();
        other.clear();
        sent = new Got<>();
        mine.getMessages().sendMessage(new Message.Options().withBody("two"), sent);
        sent.get();
        // The removed listener heard neither the second typing nor message two.
        assertEquals(Collections.emptyList(), heard);
        assertEquals(Collections.emptyList(), other);
    }

    @Test
    public void parcelledChannelReachesTheSameChannel() {
        Channel room = channel(alice, "room", ChannelType.PUBLIC);
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(new Channel[] {room}, 0);
        parcel.setDataPosition(0);
        // Writes the Channel into a Parcel and reads it back through CREATOR; the copy has the
        // same SID and reports full synchronization, ALL.
        Channel copy = parcel.createTypedArray(Channel.CREATOR)[0];
        assertEquals(room.getSid(), copy.getSid());
        assertEquals(Channel.SynchronizationStatus.ALL, copy.getSynchronizationStatus());
    }

    @Test
    public void enumsRefuseUnknownNumbers() {
        // Every known code round-trips through getValue and fromInt and returns the same constant.
        for (Channel.SynchronizationStatus s : Channel.SynchronizationStatus.values()) {
            assertSame(s, Channel.SynchronizationStatus.fromInt(s.getValue()));
        }
        for (Member.Type t : Member.Type.values()) assertSame(t, Member.Type.fromInt(t.getValue()));
        // Each code in this list is unknown to its enum and throws IllegalStateException; for
        // Channel.UpdateReason even 0 is not a code.
        List<Runnable> unknown = Arrays.asList(() -> ChatClient.ConnectionState.fromInt(6),
                () -> ChatClient.SynchronizationStatus.fromInt(4), () -> ChannelStatus.fromInt(4),
                () -> ChannelType.fromInt(2), () -> Channel.NotificationLevel.fromInt(2),
                () -> Channel.SynchronizationStatus.fromInt(5), () -> Channel.UpdateReason.fromInt(0),
                () -> Channels.SortCriterion.fromInt(3), () -> Channels.SortOrder.fromInt(2),
                () -> Member.Type.fromInt(5), () -> Member.UpdateReason.fromInt(3));
        for (Runnable r : unknown) assertThrows(IllegalStateException.class, r::run);
        // User.UpdateReason alone answers an unknown code with null instead of throwing.
        assertNull(User.UpdateReason.fromInt(4));
    }

    @Test
    public void failedSynchronizationIsNeverAtLeastAnything() {
        assertTrue(Channel.SynchronizationStatus.ALL.isAtLeast(Channel.SynchronizationStatus.METADATA));
        assertFalse(Channel.SynchronizationStatus.METADATA.isAtLeast(Channel.SynchronizationStatus.ALL));
        assertFalse(Channel.SynchronizationStatus.FAILED.isAtLeast(Channel.SynchronizationStatus.NONE));
        assertFalse(Channel.SynchronizationStatus.ALL.isAtLeast(Channel.SynchronizationStatus.FAILED));
    }

    @Test
    public void unreadableAttributesFallBackToDefault() {
        Channel room = channel(alice, "room", ChannelType.PUBLIC);
        // Overwrites the channel's stored attribute text with text that is not a JSON object.
        StandIn.ref(room).channel.attributes = "[not an object]";
        // Unreadable attributes give back the shared Attributes.DEFAULT instance itself, both on
        // the channel and on its descriptor in the public list.
        assertSame(Attributes.DEFAULT, room.getAttributes());
        Got<Paginator<ChannelDescriptor>> page = new Got<>();
        alice.getChannels().getPublicChannelsList(page);
        assertSame(Attributes.DEFAULT, page.get().getItems().get(0).getAttributes());
    }
}
