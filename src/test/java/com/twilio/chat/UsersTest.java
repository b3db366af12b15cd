/*
 * Exercises Users and User against a fresh chat service per test: paging a channel's users,
 * finding and subscribing users by identity, profile and reachability changes reaching User
 * objects already handed out, and a disposed User refusing use. Listeners made with recorder note
 * their callbacks in heard, which the tests compare with the expected order.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.twilio.chat.Chat.Got;
import com.twilio.chat.Chat.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own service, alice
     * client and empty heard list.
     */
    private final String service = newService();
    private final ChatClient alice = client("alice", service);
    private final List<String> heard = new ArrayList<>();

    /**
     * Subscribes client to the User for identity and returns the value delivered to the callback,
     * through Got.get.
     */
    private User subscribe(ChatClient client, String identity) {
        Got<User> got = new Got<>();
        client.getUsers().getAndSubscribeUser(identity, got);
        return got.get();
    }

    @Test
    public void pagesTheUsersOfAChannel() {
        Channel room = channel(alice, "room", Channel.ChannelType.PUBLIC);
        // Six users u0 to u5 join; with pages of five, the second page, which is also the last,
        // starts with u5.
        for (int i = 0; i < 6; i++) join(client("u" + i, service), "room");
        Got<Paginator<UserDescriptor>> first = new Got<>();
        alice.getUsers().getChannelUserDescriptors(room.getSid(), first);
        assertEquals(5, first.get().getPageSize());
        Got<Paginator<UserDescriptor>> second = new Got<>();
        first.value.requestNextPage(second);
        UserDescriptor last = second.get().getItems().get(0);
        assertEquals("u5", last.getIdentity());
        // u5's client is still connected, so its descriptor reports online.
        assertTrue(last.isOnline());
        assertFalse(second.value.hasNextPage());
    }

    @Test
    public void findsAndSubscribesUsers() {
        // Bob connects so that a descriptor for him exists; "nobody" never connected and is
        // expected to answer 404.
        client("bob", service);
        alice.addListener(recorder(ChatClientListener.class, heard));
        Got<UserDescriptor> descriptor = new Got<>();
        alice.getUsers().getUserDescriptor("bob", descriptor);
        assertEquals("bob", descriptor.get().getIdentity());
        Got<UserDescriptor> unknown = new Got<>();
        alice.getUsers().getUserDescriptor("nobody", unknown);
        assertEquals(404, unknown.error().getCode());

        Got<User> bob = new Got<>();
        descriptor.value.subscribe(bob);
        // Subscribing through the descriptor and through getAndSubscribeUser must yield the very
        // same User object.
        assertSame(bob.get(), subscribe(alice, "bob"));
        // alice is subscribed to her own User from the start, so the list reads alice then bob.
        assertEquals(Arrays.asList("alice", "bob"), map(alice.getUsers().getSubscribedUsers(), User::getIdentity));
        assertEquals("alice", alice.getUsers().getMyUser().getIdentity());
        // Disposing bob's User unsubscribes him: after idle(), the listener has heard subscribe
        // then unsubscribe, and only alice stays subscribed.
        bob.value.dispose();
        idle();
        assertEquals(Arrays.asList("onUserSubscribed bob", "onUserUnsubscribed bob"), only(heard, "onUser"));
        assertEquals(Arrays.asList("alice"), map(alice.getUsers().getSubscribedUsers(), User::getIdentity));
    }

    @Test
    public void profileChangesReachSubscribers() throws Exception {
        ChatClient bob = client("bob", service);
        // Bob subscribes to alice before alice edits her profile, so both his listener and the
        // User he holds see the edits.
        User aliceSeenByBob = subscribe(bob, "alice");
        bob.addListener(recorder(ChatClientListener.class, heard));
        User me = alice.getUsers().getMyUser();
        Status named = new Status();
        me.setFriendlyName("Alice A.", named);
        named.ok();
        Status attributed = new Status();
        me.setAttributes(new JSONObject("{\"team\":\"blue\"}"), attributed);
        attributed.ok();
        // Each setter yields one onUserUpdated with its own reason, in call order.
        assertEquals(Arrays.asList("onUserUpdated alice FRIENDLY_NAME", "onUserUpdated alice ATTRIBUTES"),
                only(heard, "onUserUpdated"));
        assertEquals("Alice A.", aliceSeenByBob.getFriendlyName());
        assertEquals("blue", aliceSeenByBob.getAttributes().getString("team"));
    }

    @Test
    public void reachabilityFollowsConnectionAndPush() {
        ChatClient bob = client("bob", service);
        User bobSeen = subscribe(alice, "bob");
        alice.addListener(recorder(ChatClientListener.class, heard));
        assertTrue(bobSeen.isOnline());
        // Online from connecting, but not notifiable until a push token is registered.
        assertFalse(bobSeen.isNotifiable());
        bob.registerFCMToken(new ChatClient.FCMToken("t"), new Status());
        idle();
        assertTrue(bobSeen.isNotifiable());
        bob.shutdown();
        idle();
        assertFalse(bobSeen.isOnline());
        client("bob", service);
        idle();
        assertTrue(bobSeen.isOnline());
        // Going offline and coming back both arrive as REACHABILITY_ONLINE; the reason says which
        // flag changed and isOnline gives its new value, so three updates in all reach the same
        // bobSeen object.
        assertEquals(Arrays.asList("onUserUpdated bob REACHABILITY_NOTIFIABLE", "onUserUpdated bob REACHABILITY_ONLINE",
                "onUserUpdated bob REACHABILITY_ONLINE"), only(heard, "onUserUpdated"));
    }

    @Test
    public void disposedUserRefusesUse() {
        // After dispose, both a setter and a second dispose throw IllegalStateException.
        User me = alice.getUsers().getMyUser();
        me.dispose();
        assertThrows(IllegalStateException.class, () -> me.setFriendlyName("x", new Status()));
        assertThrows(IllegalStateException.class, me::dispose);
    }
}
