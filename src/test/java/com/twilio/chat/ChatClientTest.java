/*
 * Exercises ChatClient under Robolectric: creation from a token, refusal of bad tokens, listener
 * replay and removal, token-expiry warnings, reconnection after backgrounding, push registration
 * and notification routing, log levels with disposal, and the wrapping of listener exceptions.
 * Each test gets its own service sid, and heard collects the ChatClientListener calls that
 * recorder turns into text. Answers are drained through Chat's Got and Status or by idling the
 * main looper, and idleFor moves the looper's clock forward when a test needs time to pass.
 */
package com.twilio.chat;

import static com.twilio.chat.Chat.client;
import static com.twilio.chat.Chat.create;
import static com.twilio.chat.Chat.idle;
import static com.twilio.chat.Chat.newService;
import static com.twilio.chat.Chat.only;
import static com.twilio.chat.Chat.recorder;
import static com.twilio.chat.Chat.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.os.Looper;

import com.twilio.chat.ChatClient.ConnectionState;
import com.twilio.messaging.internal.Logger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {
    /**
     * JUnit builds a new instance for each test method, so each test runs against a fresh service.
     */
    private final String service = newService();
    private final List<String> heard = new ArrayList<>();

    /**
     * addListener replays the current state at once, recording onClientSynchronization COMPLETED
     * and onConnectionStateChange CONNECTED; clearing heard afterwards leaves only the calls the
     * test itself causes.
     */
    private ChatClient listened(String identity) {
        ChatClient client = client(identity, service);
        client.addListener(recorder(ChatClientListener.class, heard));
        heard.clear();
        return client;
    }

    @Test
    public void createsAClientFromItsTokenWithBundledOrPlatformCertificates() {
        for (boolean deferCA : new boolean[] {false, true}) {
            ChatClient client = create(token("alice", service, 3600), new ChatClient.Properties.Builder()
                    .setDeferCertificateTrustToPlatform(deferCA).setUseProxy(true).createProperties()).get();
            assertEquals("alice", client.getMyIdentity());
            assertEquals(ConnectionState.CONNECTED, client.getConnectionState());
            assertTrue(client.isReachabilityEnabled());
        }
    }

    @Test
    public void refusesABadOrExpiredToken() {
        ChatClient.Properties properties = new ChatClient.Properties.Builder().createProperties();
        // A string with no JWT structure fails with code 401, while a well-formed token whose exp
        // lies ten seconds in the past is refused with the expiry message.
        assertEquals(401, create("not-a-jwt", properties).error().getCode());
        assertEquals("Access token expired", create(token("alice", service, -10), properties).error().getMessage());
    }

    @Test
    public void listenersHearReplayedStateUntilRemoved() {
        ChatClient client = client("alice", service);
        List<String> removed = new ArrayList<>();
        ChatClientListener gone = recorder(ChatClientListener.class, removed);
        client.addListener(gone);
        client.addListener(recorder(ChatClientListener.class, heard));
        // The replay reaches this listener synchronously inside addListener, before any idle.
        assertEquals(Arrays.asList("onClientSynchronization COMPLETED", "onConnectionStateChange CONNECTED"), heard);
        client.removeListener(gone);
        removed.clear();
        client.shutdown();
        idle();
        // The removed listener's replay was cleared just before, so an empty list shows it heard
        // nothing from the shutdown; index 2 of heard is the entry after its two replayed ones.
        assertEquals(Collections.emptyList(), removed);
        assertEquals("onConnectionStateChange DISCONNECTED", heard.get(2));

        ChatClient other = listened("bob");
        // listened already cleared heard, so after removeAllListeners the shutdown must add
        // nothing at all.
        other.removeAllListeners();
        other.shutdown();
        idle();
        assertEquals(Collections.emptyList(), heard);
    }

    @Test
    public void updatesTokenAndWarnsBeforeExpiry() {
        ChatClient client = create(token("alice", service, 240), new ChatClient.Properties.Builder().createProperties()).get();
        client.addListener(recorder(ChatClientListener.class, heard));
        // idleFor advances the looper clock and runs whatever falls due: after 61 s only the
        // warning has fired; three more minutes bring the total to 241 s, past the token's 240 s
        // lifetime, so onTokenExpired follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(Collections.singletonList("onTokenAboutToExpire"), only(heard, "onToken"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(Arrays.asList("onTokenAboutToExpire", "onTokenExpired"), only(heard, "onToken"));

        Chat.Status updated = new Chat.Status();
        // A new token for the same identity is accepted, while one naming a different identity
        // fails with code 401.
        client.updateToken(token("alice", service, 3600), updated);
        updated.ok();
        Chat.Status refused = new Chat.Status();
        client.updateToken(token("mallory", service, 3600), refused);
        assertEquals(401, refused.failed());
    }

    @Test
    public void reconnectsOnceWhenForegroundedAfterBackground() {
        listened("alice");
        // TRIM_MEMORY_UI_HIDDEN reports the app as backgrounded; setting up two activities
        // afterwards must still produce a single CONNECTING then CONNECTED pair.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        idle();
        assertEquals(Arrays.asList("onConnectionStateChange CONNECTING", "onConnectionStateChange CONNECTED"), heard);
    }

    @Test
    public void registersPushTokensAndHandlesNotifications() {
        ChatClient client = listened("alice");
        Chat.Status fcm = new Chat.Status();
        Chat.Status gcm = new Chat.Status();
        client.registerFCMToken(new ChatClient.FCMToken("f1"), fcm);
        fcm.ok();
        // Unregistering the same value as a GCM token fails with code 404, which listeners hear as
        // onNotificationFailed 404.
        client.unregisterGCMToken(new ChatClient.GCMToken("f1"), gcm);
        assertEquals(404, gcm.failed());
        Chat.Status fcmOff = new Chat.Status();
        client.unregisterFCMToken(new ChatClient.FCMToken("f1"), fcmOff);
        fcmOff.ok();
        Chat.Status gcmOn = new Chat.Status();
        client.registerGCMToken(new ChatClient.GCMToken("g1"), gcmOn);
        gcmOn.ok();
        // Only the two registrations and the failure are heard; the successful FCM unregister adds
        // no onNotification entry.
        assertEquals(Arrays.asList("onNotificationSubscribed", "onNotificationFailed 404", "onNotificationSubscribed"),
                only(heard, "onNotification"));
        heard.clear();
        Map<String, String> data = new HashMap<>();
        data.put("channel_id", "CH1");
        // One map is reused, so each round overwrites the type; message_id and message_index show
        // up only in the new_message line, as onNewMessageNotification CH1 IM7 7.
        for (String type : new String[] {"new_message", "added_to_channel", "invited_to_channel", "removed_from_channel"}) {
            data.put("twi_message_type", "twilio.channel." + type);
            data.put("message_id", "IM7");
            data.put("message_index", "7");
            client.handleNotification(new NotificationPayload(data));
        }
        Bundle bundle = new Bundle();
        bundle.putString("twi_message_type", "twilio.channel.added_to_channel");
        bundle.putString("channel_id", "CH2");
        // The Bundle form carries only a type and a channel, and is dispatched like the map form.
        client.handleNotification(new NotificationPayload(bundle));
        idle();
        assertEquals(Arrays.asList("onNewMessageNotification CH1 IM7 7", "onAddedToChannelNotification CH1",
                "onInvitedToChannelNotification CH1", "onRemovedFromChannelNotification CH1",
                "onAddedToChannelNotification CH2"), heard);
    }

    @Test
    public void logsAtTheLevelSetAndShutsDown() {
        // DEBUG is set before the client exists so its startup lines, the SDK version and the
        // BOARD line, get logged; the later switch to ERROR is read back from Logger.
        ChatClient.setLogLevel(ChatClient.LogLevel.DEBUG);
        ShadowLog.clear();
        ChatClient client = client("alice", service);
        ChatClient.setLogLevel(ChatClient.LogLevel.ERROR);
        assertTrue(ShadowLog.getLogsForTag("ChatClient").stream()
                .anyMatch(l -> l.msg.endsWith("version " + ChatClient.getSdkVersion())));
        assertTrue(ShadowLog.getLogsForTag("ChatClient").stream().anyMatch(l -> l.msg.startsWith("BOARD")));
        assertEquals(ChatClient.LogLevel.ERROR, Logger.getLogLevel());

        // shutdown leaves the client disposed: the dispose that follows logs a misuse naming
        // dispose, and the second shutdown logs one naming shutdown, and neither throws.
        client.shutdown();
        client.dispose();
        client.shutdown();
        assertTrue(ShadowLog.getLogsForTag("ChatClient").stream()
                .anyMatch(l -> l.msg.equals("Attempt to use disposed object in ChatClient#dispose")));
        assertTrue(ShadowLog.getLogsForTag("ChatClient").stream()
                .anyMatch(l -> l.msg.equals("Attempt to use disposed object in ChatClient#shutdown")));
    }

    @Test
    public void rethrowsWhatAListenerThrows() {
        ChatClient client = client("alice", service);
        IllegalStateException thrown = new IllegalStateException("app bug");
        // Every listener call except hashCode throws; since the replay runs inside addListener,
        // the throw surfaces there, wrapped in ListenerException with the very same exception as
        // its cause.
        ListenerException e = assertThrows(ListenerException.class, () -> client.addListener(
                (ChatClientListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {ChatClientListener.class}, (p, m, a) -> {
                            if (m.getName().equals("hashCode")) return 1;
                            throw thrown;
                        })));
        assertSame(thrown, e.getCause());
    }

    @Test
    public void eachPushCallAnswersItsOwnListener() {
        ChatClient client = client("alice", service);
        Chat.Status first = new Chat.Status();
        Chat.Status second = new Chat.Status();
        // Both calls are issued before any idle; first.ok() drains the looper for both, and each
        // Status must then hold its own success.
        client.registerFCMToken(new ChatClient.FCMToken("f1"), first);
        client.unregisterFCMToken(new ChatClient.FCMToken("f1"), second);
        first.ok();
        second.ok();
    }
}
