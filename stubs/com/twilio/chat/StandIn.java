/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It runs under Robolectric through the Shadow* classes
 * beside it, keeps real state and computes every answer from what the caller gave it.
 */
package com.twilio.chat;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

/** The stand-in's state: services, their channels and users, clients, and native handles. */
final class StandIn {
    static final int PAGE_SIZE = 5;
    static final long TYPING_TIMEOUT_MS = 5000;
    static final long TOKEN_WARNING_MS = 3 * 60 * 1000;
    static final Handler main = new Handler(Looper.getMainLooper());
    static int logLevel;

    private static final Map<Long, Ref> handles = new HashMap<>();
    private static long lastHandle;
    private static final Map<String, Service> services = new HashMap<>();

    /** One chat service instance: a region and a service sid. */
    static final class Service {
        final Map<String, ChannelData> channels = new LinkedHashMap<>();
        final Map<String, UserData> users = new LinkedHashMap<>();
        final List<Client> clients = new ArrayList<>();
        private long lastTime;
        private long lastSid;

        /** Strictly increasing milliseconds, so events keep their order. */
        long now() {
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            return lastTime;
        }

        String newSid(String prefix) {
            return String.format(Locale.US, "%s%032x", prefix, ++lastSid);
        }

        ChannelData channel(String sidOrUniqueName) {
            for (ChannelData ch : channels.values()) {
                if (ch.sid.equals(sidOrUniqueName) || sidOrUniqueName.equals(ch.uniqueName)) return ch;
            }
            return null;
        }

        boolean online(String identity) {
            for (Client c : clients) {
                if (c.identity.equals(identity) && c.state == ChatClient.ConnectionState.CONNECTED) return true;
            }
            return false;
        }
    }

    static final class UserData {
        final String identity;
        String friendlyName;
        String attributes = "{}";
        /** Registered push tokens, each with true for FCM and false for GCM. */
        final Map<String, Boolean> pushTokens = new HashMap<>();

        UserData(String identity) {
            this.identity = identity;
        }
    }

    static final class ChannelData {
        String sid, friendlyName, uniqueName, attributes, createdBy, dateCreated, dateUpdated;
        Channel.ChannelType type;
        final Map<String, MemberData> members = new LinkedHashMap<>();
        final Set<String> invited = new HashSet<>();
        final List<MessageData> messages = new ArrayList<>();
        long nextIndex;

        Channel.ChannelStatus status(String identity) {
            if (members.containsKey(identity)) return Channel.ChannelStatus.JOINED;
            if (invited.contains(identity)) return Channel.ChannelStatus.INVITED;
            return Channel.ChannelStatus.NOT_PARTICIPATING;
        }

        /** Public channels, and private ones to their creator, members and invitees. */
        boolean visibleTo(String identity) {
            return type == Channel.ChannelType.PUBLIC || identity.equals(createdBy)
                    || status(identity) != Channel.ChannelStatus.NOT_PARTICIPATING;
        }

        MessageData last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }

        /** Null until the member has a consumed index. */
        Long unconsumed(String identity) {
            MemberData m = members.get(identity);
            if (m == null || m.consumedIndex == null) return null;
            long n = 0;
            for (MessageData msg : messages) {
                if (msg.index > m.consumedIndex) n++;
            }
            return n;
        }
    }

    static final class MemberData {
        String sid, identity, attributes, consumedAt;
        Long consumedIndex;
        Channel.NotificationLevel notificationLevel = Channel.NotificationLevel.DEFAULT;
        Runnable typingEnd;
    }

    static final class MessageData {
        String sid, author, body, date;
        long index;
    }

    /** What a client's native object holds. */
    static final class Client {
        ChatClientListener listener;
        StatusListener push;
        SharedPreferences preferences;
        Object metadata;
        Service service;
        String identity, route;
        ChatClient.ConnectionState state;
        Runnable aboutToExpire, expired;
        /** The one Java object of each native object, keyed by its data. */
        final Map<Object, Object> objects = new HashMap<>();
        final Set<String> subscribedUsers = new LinkedHashSet<>();
    }

    /** What a native handle stands for: a client, and the data of one of its objects. */
    static final class Ref {
        final Client client;
        final ChannelData channel;
        final Object data;

        Ref(Client client, ChannelData channel, Object data) {
            this.client = client;
            this.channel = channel;
            this.data = data;
        }

        Service service() {
            return client.service;
        }

        /** True while the channel still exists in the service. */
        boolean channelExists() {
            return channel != null && service().channels.get(channel.sid) == channel;
        }

        MemberData me() {
            return channel.members.get(client.identity);
        }
    }

    /** The claims the stand-in reads from a JWT access token; it checks no signature. */
    static final class Token {
        String identity, serviceSid;
        long expiresAtMs;

        /** Null for a malformed token or one without identity. */
        static Token parse(String jwt) {
            try {
                String[] parts = jwt.split("\\.");
                if (parts.length != 3) return null;
                JSONObject payload = new JSONObject(
                        new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                JSONObject grants = payload.getJSONObject("grants");
                Token t = new Token();
                t.identity = grants.getString("identity");
                JSONObject chat = grants.optJSONObject("chat");
                t.serviceSid = chat != null ? chat.optString("service_sid") : "";
                t.expiresAtMs = payload.optLong("exp", Long.MAX_VALUE / 1000) * 1000;
                return t.identity.isEmpty() ? null : t;
            } catch (Exception e) {
                return null;
            }
        }

        boolean expired() {
            return expiresAtMs <= System.currentTimeMillis();
        }
    }

    static Service service(String region, String serviceSid) {
        return services.computeIfAbsent(region + "/" + serviceSid, k -> new Service());
    }

    static long register(Ref ref) {
        handles.put(++lastHandle, ref);
        return lastHandle;
    }

    /** The state behind a library object, found through its nativeHandle as JNI would. */
    static Ref ref(Object javaObject) {
        try {
            Field f = javaObject.getClass().getDeclaredField("nativeHandle");
            f.setAccessible(true);
            Ref ref = handles.get(f.getLong(javaObject));
            if (ref == null) throw new IllegalStateException("Native object already freed");
            return ref;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Frees a native object: its handle, and its place as its client's one Java object. */
    static void dispose(Object javaObject) {
        Ref ref = ref(javaObject);
        handles.values().remove(ref);
        ref.client.objects.values().remove(javaObject);
    }

    static ErrorInfo error(int code, String message) {
        return new ErrorInfo(code, message);
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    @SuppressWarnings("unchecked")
    private static <T> T object(Client c, Object key, Supplier<T> make) {
        return (T) c.objects.computeIfAbsent(key, k -> make.get());
    }

    static Channel channel(Client c, ChannelData ch) {
        return object(c, ch, () -> new Channel(register(new Ref(c, ch, ch))));
    }

    static Messages messages(Client c, ChannelData ch) {
        return object(c, Arrays.asList("messages", ch), () -> new Messages(register(new Ref(c, ch, ch))));
    }

    static Members members(Client c, ChannelData ch) {
        return object(c, Arrays.asList("members", ch), () -> new Members(register(new Ref(c, ch, ch))));
    }

    static Member member(Client c, ChannelData ch, MemberData m) {
        return object(c, m, () -> new Member(register(new Ref(c, ch, m))));
    }

    static Message message(Client c, ChannelData ch, MessageData m) {
        return object(c, m, () -> new Message(register(new Ref(c, ch, m))));
    }

    static User user(Client c, UserData u) {
        return object(c, u, () -> new User(register(new Ref(c, null, u))));
    }

    static Channels channels(Client c) {
        return object(c, "channels", () -> new Channels(register(new Ref(c, null, null))));
    }

    static Users users(Client c) {
        return object(c, "users", () -> new Users(register(new Ref(c, null, null))));
    }

    /** Calls the listener forwarder of each client's Channel object for the channel. */
    static void toChannelListeners(Service s, ChannelData ch, BiConsumer<Client, ChannelListener> event) {
        for (Client c : new ArrayList<>(s.clients)) {
            Channel channel = (Channel) c.objects.get(ch);
            if (channel != null) event.accept(c, forwarder(channel));
        }
    }

    static ChannelListener forwarder(Channel channel) {
        try {
            Field f = Channel.class.getDeclaredField("listenerForwarder");
            f.setAccessible(true);
            return (ChannelListener) f.get(channel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clients subscribed to the channel: holding it, or their user joined or invited. */
    static void toSubscribers(Service s, ChannelData ch, Consumer<Client> event) {
        for (Client c : new ArrayList<>(s.clients)) {
            if (c.objects.containsKey(ch) || ch.status(c.identity) != Channel.ChannelStatus.NOT_PARTICIPATING) {
                event.accept(c);
            }
        }
    }

    /** Clients of the given identity. */
    static void toUserClients(Service s, String identity, Consumer<Client> event) {
        for (Client c : new ArrayList<>(s.clients)) {
            if (c.identity.equals(identity)) event.accept(c);
        }
    }

    /** Each client subscribed to the user hears onUserUpdated with its own User object. */
    static void userUpdated(Service s, UserData u, User.UpdateReason reason) {
        for (Client c : new ArrayList<>(s.clients)) {
            if (c.subscribedUsers.contains(u.identity)) c.listener.onUserUpdated(user(c, u), reason);
        }
    }

    /** The user becomes a member: onChannelJoined to the user's clients, onMemberAdded to listeners. */
    static void addMember(Service s, ChannelData ch, String identity, String attributes) {
        MemberData m = new MemberData();
        m.sid = s.newSid("MB");
        m.identity = identity;
        m.attributes = attributes;
        ch.members.put(identity, m);
        ch.invited.remove(identity);
        toUserClients(s, identity, c -> c.listener.onChannelJoined(channel(c, ch)));
        toChannelListeners(s, ch, (c, l) -> l.onMemberAdded(member(c, ch, m)));
    }

    static void removeMember(Service s, ChannelData ch, MemberData m) {
        ch.members.remove(m.identity);
        toChannelListeners(s, ch, (c, l) -> l.onMemberDeleted(member(c, ch, m)));
    }

    /** Tells the other members' channel listeners that the member stopped typing. */
    static void endTyping(Service s, ChannelData ch, MemberData m) {
        if (m.typingEnd == null) return;
        main.removeCallbacks(m.typingEnd);
        m.typingEnd = null;
        toChannelListeners(s, ch, (c, l) -> {
            if (!c.identity.equals(m.identity)) l.onTypingEnded(channel(c, ch), member(c, ch, m));
        });
    }

    static ChannelDescriptor descriptor(Client c, Channels parent, ChannelData ch) {
        return construct(ChannelDescriptor.class, parent, ch.sid, ch.friendlyName, ch.attributes, ch.uniqueName,
                ch.dateUpdated, ch.dateCreated, ch.createdBy, (long) ch.members.size(),
                (long) ch.messages.size(), ch.unconsumed(c.identity), ch.status(c.identity));
    }

    static UserDescriptor descriptor(Service s, Users parent, UserData u) {
        return construct(UserDescriptor.class, parent, u.friendlyName, u.attributes, u.identity,
                s.online(u.identity), !u.pushTokens.isEmpty());
    }

    /**
     * One page of a list. The page token is the stand-in's own: "kind:offset:argument", where
     * kind is public, user (channels of the parent Channels' user) or members (users of the
     * channel named by the argument, for a parent Users).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void page(Object parent, String pageToken, CallbackListener listener) {
        Client c = ref(parent).client;
        String[] token = pageToken.split(":", 3);
        int offset = Integer.parseInt(token[1]);
        List<Object> items = new ArrayList<>();
        if (token[0].equals("members")) {
            ChannelData ch = c.service.channels.get(token[2]);
            if (ch == null) {
                listener.onError(error(404, "Channel not found"));
                return;
            }
            for (String identity : ch.members.keySet()) {
                items.add(descriptor(c.service, (Users) parent, c.service.users.get(identity)));
            }
        } else {
            for (ChannelData ch : c.service.channels.values()) {
                boolean listed = token[0].equals("public")
                        ? ch.type == Channel.ChannelType.PUBLIC
                        : ch.status(c.identity) != Channel.ChannelStatus.NOT_PARTICIPATING;
                if (listed) items.add(descriptor(c, (Channels) parent, ch));
            }
        }
        int end = Math.min(items.size(), offset + PAGE_SIZE);
        String next = end < items.size() ? token[0] + ":" + end + ":" + token[2] : null;
        listener.onSuccess(construct(Paginator.class, register(new Ref(c, null, null)), parent,
                new ArrayList<>(items.subList(offset, end)), next));
    }

    /** Builds a library object through its private constructor, as the native core did. */
    @SuppressWarnings("unchecked")
    private static <T> T construct(Class<T> cls, Object... args) {
        for (Constructor<?> k : cls.getDeclaredConstructors()) {
            if (k.getParameterCount() == args.length) {
                try {
                    k.setAccessible(true);
                    return (T) k.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No constructor for " + cls);
    }

    /** Runs later on the main looper. */
    static Runnable later(long delayMs, Runnable task) {
        main.postDelayed(task, Math.max(0, delayMs));
        return task;
    }

    private StandIn() {}
}
