/*
 * Walks one chat session from start to end. It creates a client from a token built here, adds a
 * listener that prints connection changes, builds a channel and lists the public channels. It then
 * joins, sends two messages, prints the latest messages and shuts down. Every SDK call reports
 * through a callback that runs on the main looper, and those callbacks store results in the client
 * and channel fields. So each call is followed by idle(), and a step may read a field only after
 * the idle that follows the call filling it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelDescriptor;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Message;
import com.twilio.chat.Paginator;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's part, run under Robolectric against the stand-in in stubs/.
 * Results arrive on the main looper, so each step idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Written only by the create callback, so it stays null until idle() lets that callback run;
     * every later step dereferences it.
     */
    private ChatClient client;
    /**
     * Set by the channel builder's callback and then used by join, the sends and getLastMessages;
     * a failed build leaves it null.
     */
    private Channel channel;

    @Test
    public void run() {
        ChatClient.create(RuntimeEnvironment.getApplication(), token("alice"),
                new ChatClient.Properties.Builder().createProperties(), new Callback<ChatClient>() {
                    @Override
                    public void onSuccess(ChatClient result) {
                        client = result;
                    }
                });
        // Without this idle the create callback is still queued, and the next line would
        // dereference a null client.
        idle();
        client.addListener(new Events());
        System.out.println("Client of " + client.getMyIdentity() + ": " + client.getConnectionState());

        client.getChannels().channelBuilder().withFriendlyName("General").withUniqueName("general")
                .build(new Callback<Channel>() {
                    @Override
                    public void onSuccess(Channel result) {
                        channel = result;
                    }
                });
        idle();
        // Prints the friendly names on the first page only; no further page is requested.
        client.getChannels().getPublicChannelsList(new Callback<Paginator<ChannelDescriptor>>() {
            @Override
            public void onSuccess(Paginator<ChannelDescriptor> page) {
                for (ChannelDescriptor descriptor : page.getItems()) {
                    System.out.println("Public channel: " + descriptor.getFriendlyName());
                }
            }
        });
        idle();

        channel.join(new Status());
        // The join's outcome is drained here so that it completes before the sends below.
        idle();
        for (String body : new String[] {"Hello", "Anyone here?"}) {
            channel.getMessages().sendMessage(new Message.Options().withBody(body), new Callback<Message>() {});
            // Idling inside the loop delivers each send's callback before the next send is issued,
            // so the two sends go out one after the other.
            idle();
        }
        channel.getMessages().getLastMessages(10, new Callback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                for (Message message : messages) {
                    System.out.println(message.getAuthor() + ": " + message.getMessageBody());
                }
            }
        });
        idle();
        client.shutdown();
        // Drains whatever shutdown posts to the main looper before the test returns.
        idle();
    }

    /** The app's server would sign this token; the stand-in reads it without checking a signature. */
    private static String token(String identity) {
        // exp is the current Unix time in seconds plus 3600, which is one hour ahead; a clock of
        // 1,000,000,000 ms gives 1,000,000 s, so exp is 1,003,600.
        String payload = "{\"grants\":{\"identity\":\"" + identity + "\",\"chat\":{\"service_sid\":\"ISexample\"}},"
                + "\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // URL-safe Base64 without padding encodes the header and the payload, and dots join them
        // with a literal third segment into JSON Web Token form.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    /**
     * Runs every task queued on the main looper, which is where results are posted in this test.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shared base for the callbacks above: onSuccess does nothing unless overridden and onError
     * only prints, so a failed step leaves its field null and the next step fails instead.
     */
    private static class Callback<T> extends CallbackListener<T> {
        @Override
        public void onSuccess(T result) {}

        @Override
        public void onError(ErrorInfo errorInfo) {
            System.out.println("Error: " + errorInfo);
        }
    }

    /**
     * Outcome listener for join: success is ignored and errors are printed, as in Callback.
     */
    private static class Status extends StatusListener {
        @Override
        public void onSuccess() {}

        @Override
        public void onError(ErrorInfo errorInfo) {
            System.out.println("Error: " + errorInfo);
        }
    }

    /** Prints connection changes; the other events are not used here. */
    private static class Events implements ChatClientListener {
        @Override
        public void onConnectionStateChange(ChatClient.ConnectionState state) {
            System.out.println("Connection: " + state);
        }

        @Override public void onChannelJoined(Channel channel) {}
        @Override public void onChannelInvited(Channel channel) {}
        @Override public void onChannelAdded(Channel channel) {}
        @Override public void onChannelUpdated(Channel channel, Channel.UpdateReason reason) {}
        @Override public void onChannelDeleted(Channel channel) {}
        @Override public void onChannelSynchronizationChange(Channel channel) {}
        @Override public void onError(ErrorInfo errorInfo) {}
        @Override public void onUserUpdated(User user, User.UpdateReason reason) {}
        @Override public void onUserSubscribed(User user) {}
        @Override public void onUserUnsubscribed(User user) {}
        @Override public void onClientSynchronization(ChatClient.SynchronizationStatus status) {}
        @Override public void onNewMessageNotification(String channelSid, String messageSid, long index) {}
        @Override public void onAddedToChannelNotification(String channelSid) {}
        @Override public void onInvitedToChannelNotification(String channelSid) {}
        @Override public void onRemovedFromChannelNotification(String channelSid) {}
        @Override public void onNotificationSubscribed() {}
        @Override public void onNotificationFailed(ErrorInfo errorInfo) {}
        @Override public void onTokenExpired() {}
        @Override public void onTokenAboutToExpire() {}
    }
}
