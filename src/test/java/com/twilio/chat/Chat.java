/*
 * Provides the helpers the chat tests share: a unique service sid per test, JWT-shaped access
 * tokens that carry an identity, a service and an expiry, and helpers that make a client, build a
 * channel or join one, each issuing an SDK call and then draining the Robolectric main looper.
 * Results arrive through Got and Status, which store what their callback delivered and assert on
 * it only when get, error, ok or failed is called; each of these idles the looper first. The
 * recorder proxy turns every listener call into a text line such as "onMessageAdded m0", using
 * describe to reduce SDK objects to one readable field.
 */
package com.twilio.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;

/** Shared test helpers: tokens, clients, listeners that record what they hear. */
final class Chat {
    /**
     * The counter is shared by every test in the JVM, so two sids made within the same nanosecond
     * still differ.
     */
    private static final AtomicInteger services = new AtomicInteger();

    /** A service sid of its own for each test, so tests share no state. */
    static String newService() {
        return "IS" + services.incrementAndGet() + "-" + System.nanoTime();
    }

    /**
     * Header and payload are base64url-encoded without padding and joined with dots, then a fixed
     * third segment follows; exp is the current Unix second plus secondsLeft, so 3600 gives an
     * hour of validity and -10 gives a token that expired ten seconds ago.
     */
    static String token(String identity, String service, long secondsLeft) {
        String payload = "{\"grants\":{\"identity\":\"" + identity + "\",\"chat\":{\"service_sid\":\""
                + service + "\"}},\"exp\":" + (System.currentTimeMillis() / 1000 + secondsLeft) + "}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /**
     * The listener is returned without asserting, so the caller picks get() when a client is
     * expected or error() when a refusal is; idle() lets the looper deliver the answer first.
     */
    static Got<ChatClient> create(String token, ChatClient.Properties properties) {
        Got<ChatClient> got = new Got<>();
        ChatClient.create(RuntimeEnvironment.getApplication(), token, properties, got);
        idle();
        return got;
    }

    static ChatClient client(String identity, String service) {
        return create(token(identity, service, 3600), new ChatClient.Properties.Builder().createProperties()).get();
    }

    /** A channel made through the builder, its friendly and unique names both the given name. */
    static Channel channel(ChatClient client, String name, Channel.ChannelType type) {
        Got<Channel> got = new Got<>();
        client.getChannels().channelBuilder().withFriendlyName(name).withUniqueName(name).withType(type).build(got);
        return got.get();
    }

    static Channel join(ChatClient client, String name) {
        Got<Channel> got = new Got<>();
        // The name must be one a channel was given, as channel() sets it; the join waits on its
        // own Status, and the already fetched value is returned without idling again.
        client.getChannels().getChannel(name, got);
        Status joined = new Status();
        got.get().join(joined);
        joined.ok();
        return got.value;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener of the given interface that records each call as "name arg arg". */
    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> type, List<String> calls) {
        // equals, hashCode and toString answer by identity instead of being recorded, so the proxy
        // behaves as an ordinary object in collections and logs.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "recorder";
                default:
            }
            StringBuilder call = new StringBuilder(method.getName());
            // Proxy passes null args for a no-argument method, so onTokenExpired is recorded as
            // its name alone.
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(describe(arg));
            }
            calls.add(call.toString());
            return null;
        });
    }

    private static Object describe(Object arg) {
        if (arg instanceof Channel) return ((Channel) arg).getFriendlyName();
        if (arg instanceof Member) return ((Member) arg).getIdentity();
        if (arg instanceof Message) return ((Message) arg).getMessageBody();
        if (arg instanceof User) return ((User) arg).getIdentity();
        // An ErrorInfo is reduced to its code, giving lines like "onNotificationFailed 404"; any
        // other argument, such as an update-reason enum, is appended through its string form.
        if (arg instanceof ErrorInfo) return ((ErrorInfo) arg).getCode();
        return arg;
    }

    /** Each item's description, in order. */
    static <T> List<String> map(List<T> items, Function<T, String> describe) {
        List<String> described = new ArrayList<>();
        for (T item : items) described.add(describe.apply(item));
        return described;
    }

    /** Calls of a recorded list that start with the prefix. */
    static List<String> only(List<String> calls, String prefix) {
        List<String> found = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(prefix)) found.add(call);
        }
        return found;
    }

    static final class Got<T> extends CallbackListener<T> {
        T value;
        ErrorInfo error;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            error = errorInfo;
        }

        /** The value, after the looper has delivered it. */
        T get() {
            // Idling comes first because the answers are only delivered when the looper runs;
            // without it value and error would both still be null.
            idle();
            assertNull(error == null ? null : error.toString(), error);
            return value;
        }

        ErrorInfo error() {
            idle();
            assertNotNull("expected an error", error);
            return error;
        }
    }

    static final class Status extends StatusListener {
        boolean done;
        ErrorInfo error;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            error = errorInfo;
        }

        /**
         * Fails if an error arrived and also if neither callback ran, so a call that never answers
         * is not taken for success.
         */
        void ok() {
            idle();
            assertNull(error == null ? null : error.toString(), error);
            if (!done) throw new AssertionError("no answer");
        }

        int failed() {
            idle();
            assertNotNull("expected an error", error);
            return error.getCode();
        }
    }

    private Chat() {}
}
