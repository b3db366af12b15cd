/*
 * Takes chat client events and channel events and hands each one to application listeners through
 * Android Handlers, so that callbacks run when the handler's looper processes them rather than on
 * the thread that reported the event. Client-level events pass through a single forwarder that
 * holds one application listener, its handler and the last synchronization status. Channel events
 * use the channel sid to find a per-channel map of listener to handler, and one Runnable is posted
 * per registered handler. Registration methods swap in copied inner maps under the instance lock,
 * while the event methods read without locking.
 */
package com.twilio.chat;

import android.os.Handler;

import com.twilio.chat.internal.HandlerUtil;
import com.twilio.chat.internal.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class makes sure that the listeners get triggered on the "client" thread,
 * by posting every callback through the handler registered with each listener.
 */

abstract class ClientInternalListener implements ChannelListener{

    /**
     * Holds at most one application listener at a time. A null handler means no listener has been
     * set or it was removed, and then every event is dropped. The one exception is the
     * synchronization status, which is remembered anyway. As an inner class it uses the outer
     * class's logger and logChannel.
     */
    class ClientListenerForwarder implements  ChatClientListener {

        /**
         * Each event method reads this once into a local before checking and posting, because
         * removeListener may clear it from another thread in between.
         */
        Handler handler;

        /**
         * The posted Runnables read this field when they run rather than capturing it. Clearing it
         * in removeListener therefore cancels any delivery that is still queued.
         */
        ChatClientListener listener = null;
        /**
         * Only the latest status is kept. It stays null until the first onClientSynchronization
         * and survives removeListener, so every later setListener replays it.
         */
        private ChatClient.SynchronizationStatus rememberedClientSyncState = null;

        /**
         * Assigns the handler before the listener. An event that arrives in between still posts,
         * and its Runnable sees the listener by the time it runs or skips the call.
         */
        void setListener(ChatClientListener listener) {
            // A new handler is taken on every call and replaces the old one. Runnables already
            // queued on the old handler still run, and because they read the listener field at run
            // time they deliver to the newly set listener.
            this.handler = HandlerUtil.setupListenerHandler();
            this.listener = listener;
            // The replay is a direct call on the thread that calls setListener, not a post.
            // Example: the status arrives while no listener is set and is stored, and a later
            // setListener(l) calls l.onClientSynchronization with it at once.
            if (rememberedClientSyncState != null && this.listener != null) {
                // Play back the previous event when the app is ready
                this.listener.onClientSynchronization(rememberedClientSyncState);
            }
        }

        /**
         * Leaves rememberedClientSyncState as it is, so setting a listener again replays the last
         * status. Events that arrive after this see a null handler and are not posted at all.
         */
        void removeListener() {
            this.listener = null;
            this.handler = null;
        }

        /**
         * A null channel is dropped without logging. Otherwise the event is logged through
         * logChannel and then posted. The other four channel-level events follow the same path.
         */
        public void onChannelJoined(final Channel channel) {
            if (channel == null) {
                return; // todo call invalid argument exception, or throw exception ?
            }

            final Handler handler = this.handler;
            if (handler != null) {
                logChannel("onChannelJoined", channel);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* If the client already cleared the listener, we should not
                         * fire the callback to the client.
                         */
                        if (listener != null)
                            listener.onChannelJoined(channel);
                    }
                });
            }
        }

        public void onChannelInvited(final Channel channel) {
            if (channel == null) {
                return; // todo call invalid argument exception, or throw exception ?
            }

            final Handler handler = this.handler;
            if (handler != null) {
                logChannel("onChannelInvited", channel);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* If the client already cleared the listener, we should not
                         * fire the callback to the client.
                         */
                        if (listener != null)
                            listener.onChannelInvited(channel);
                    }
                });
            }
        }

        public void onChannelAdded(final Channel channel) {
            if (channel == null) {
                return; // todo call invalid argument exception, or throw exception ?
            }

            final Handler handler = this.handler;
            if (handler != null) {
                logChannel("onChannelAdded", channel);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* If the client already cleared the listener, we should not
                         * fire the callback to the client.
                         */
                        if (listener != null)
                            listener.onChannelAdded(channel);
                    }
                });
            }
        }

        /**
         * updateReason is passed through unchecked, and only the channel is tested for null.
         */
        public void onChannelUpdated(final Channel channel,  final Channel.UpdateReason updateReason) {
            if (channel == null) {
                return; // todo call invalid argument exception, or throw exception ?
            }

            final Handler handler = this.handler;
            if (handler != null) {
                logChannel("onChannelUpdated", channel);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* If the client already cleared the listener, we should not
                         * fire the callback to the client.
                         */
                        if (listener != null)
                            listener.onChannelUpdated(channel, updateReason);
                    }
                });
            }
        }

        public void onChannelDeleted(final Channel channel) {
            if (channel == null) {
                return; // todo call invalid argument exception, or throw exception ?
            }

            final Handler handler = this.handler;
            if (handler != null) {
                logChannel("onChannelDeleted", channel);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* If the client already cleared the listener, we should not
                         * fire the callback to the client.
                         */
                        if (listener != null)
                            listener.onChannelDeleted(channel);
                    }
                });
            }
        }

        /**
         * User events do no null check and no logging. The user and reason reach the application
         * listener exactly as received.
         */
        @Override
        public void onUserUpdated(final User user, final User.UpdateReason reason) {

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* If the client already cleared the listener, we should not
                         * fire the callback to the client.
                         */
                        if (listener != null)
                            listener.onUserUpdated(user, reason);
                    }
                });
            }
        }

        @Override
        public void onUserSubscribed(final User user) {

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* If the client already cleared the listener, we should not
                         * fire the callback to the client.
                         */
                        if (listener != null)
                            listener.onUserSubscribed(user);
                    }
                });
            }
        }

        /**
         * Same post-and-recheck path as onUserSubscribed.
         */
        @Override
        public void onUserUnsubscribed(final User user) {

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* If the client already cleared the listener, we should not
                         * fire the callback to the client.
                         */
                        if (listener != null)
                            listener.onUserUnsubscribed(user);
                    }
                });
            }
        }

        /**
         * The ErrorInfo is forwarded as it is. Like every event here except the synchronization
         * status, it is lost if no listener is set when it arrives.
         */
        @Override
        public void onError(final ErrorInfo errorInfo) {

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onError(errorInfo);
                    }
                });
            }
        }

        /**
         * Both sids are forwarded unchanged, and neither is checked for null.
         */
        @Override
        public void onNotification(final String channelSid, final String messageSid) {

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onNotification(channelSid, messageSid);
                    }
                });
            }
        }

        /**
         * Carries no data, so only the presence of a handler and, later, a listener decides
         * whether the call happens.
         */
        @Override
        public void onNotificationSubscribed() {

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onNotificationSubscribed();
                    }
                });
            }
        }

        /**
         * Same path as onError, but it reaches the listener's notification-failure callback.
         */
        @Override
        public void onNotificationFailed(final ErrorInfo errorInfo) {
            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onNotificationFailed(errorInfo);
                    }
                });
            }
        }

        /**
         * Also reached from the outer onSynchronizationChanged. The client listener therefore
         * hears about every channel's synchronization change, even for channels with no channel
         * listener.
         */
        @Override
        public void onChannelSynchronizationChange(final Channel channel) {

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onChannelSynchronizationChange(channel);
                    }
                });
            }
        }

        /**
         * state must be non-null, since toString is called on it before anything else.
         */
        @Override
        public void onClientSynchronization(final ChatClient.SynchronizationStatus state) {

            logger.d("Client synchronization update - " + state.toString());
            // Stored before the handler check so that the status is kept even when no listener is
            // set yet. That is what makes the replay in setListener possible.
            this.rememberedClientSyncState = state;

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onClientSynchronization(state);
                    }
                });
            }
        }

        /**
         * Unlike the synchronization status, connection state is not remembered. A listener set
         * later does not learn of earlier changes.
         */
        @Override
        public void onConnectionStateChange(final ChatClient.ConnectionState connectionState) {

            final Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onConnectionStateChange(connectionState);
                    }
                });
            }
        }
    }

    /* Client events come here first and are then posted to the application
     * listener on its own handler.
     */
    ClientListenerForwarder listenerForwarder = new ClientListenerForwarder();

    /* Map of channel sid to listener.
     */
    final Map<String, Map<ChannelListener, Handler>> channelListenerMap = new ConcurrentHashMap<>();

    /**
     * Writes the event name, the channel sid and the channel's hashCode. Only the forwarder's five
     * channel-level events use it.
     */
    private void logChannel(String text, Channel channel) {
        logger.d(text +" sid|" + channel.getSid()+ "| " + channel.hashCode());
    }

    /**
     * Public entry point for the client listener. It delegates so that the handler and the replay
     * of the remembered status are handled in one place.
     */
    public void setListener(ChatClientListener chatClientListener) {
        listenerForwarder.setListener(chatClientListener);
    }

    /**
     * Affects only the client-level listener. Channel listeners are removed through
     * removeChannelListener or removeAllChannelListeners.
     */
    public void removeListener() {
        listenerForwarder.removeListener();
    }

    /**
     * Channel event dispatch: the sid of the message's channel selects an inner map, and each
     * entry with a non-null handler gets its own Runnable. Example: listeners L1 on handler H1 and
     * L2 on H2 for the same sid produce two posts, each calling its own listener. The order of
     * those posts follows HashMap iteration, not registration order.
     */
    @Override
    public void onMessageAdded(final Message message) {

        if (message == null) {
            return; // todo call invalid argument exception, or throw exception ?
        }

        // The message must have a channel, because its sid is dereferenced right away for logging
        // and lookup.
        Channel channel = message.getChannel();

        logger.d("onMessageAdded channel " + channel.getSid() + "|" + channel.hashCode());
        // Reads without the lock and gets whichever inner map was last published. Registrations
        // made after this line do not change who receives this event.
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        // No map means no listener was ever added for this sid, or removeAllChannelListeners
        // dropped them. The event then ends here.
        if (listenerHandlerMap == null) {
            return;
        }
        logger.d("onMessageAdded channel listeners " +  listenerHandlerMap.toString());

        // Iterates a map that is never changed after it is published. A listener removed during
        // the loop still gets this event.
        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onMessageAdded channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            // Entries stored with a null handler are skipped, so such a listener never receives
            // channel events.
            if (handler != null) {
                logger.d("onMessageAdded handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // listener is a captured final local and cannot change after capture. This
                        // check therefore does not respond to removeChannelListener, and a post
                        // already made is always delivered.
                        if (listener != null) {
                            logger.d("onMessageAdded calling listener");
                            listener.onMessageAdded(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same lookup-and-post path as onMessageAdded, keyed by the message's channel sid. The reason
     * is passed through unchanged.
     */
    @Override
    public void onMessageUpdated(final Message message, final Message.UpdateReason reason) {

        if (message == null) {
            return; // todo call invalid argument exception, or throw exception ?
        }

        Channel channel = message.getChannel();

        logger.d("onMessageUpdated channel " + channel.getSid() + "|" + channel.hashCode());
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        if (listenerHandlerMap == null) {
            return;
        }
        logger.d("onMessageUpdated channel listeners " +  listenerHandlerMap.toString());

        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onMessageUpdated channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            if (handler != null) {
                logger.d("onMessageUpdated handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("onMessageUpdated calling listener");
                            listener.onMessageUpdated(message, reason);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same lookup-and-post path as onMessageAdded, for a deleted message.
     */
    @Override
    public void onMessageDeleted(final Message message) {

        if (message == null) {
            return; // todo call invalid argument exception, or throw exception ?
        }

        Channel channel = message.getChannel();

        logger.d("onMessageDeleted channel " + channel.getSid() + "|" + channel.hashCode());
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        if (listenerHandlerMap == null) {
            return;
        }
        logger.d("onMessageDeleted channel listeners " +  listenerHandlerMap.toString());

        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onMessageDeleted channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            if (handler != null) {
                logger.d("onMessageDeleted handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("onMessageDeleted calling listener");
                            listener.onMessageDeleted(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Member events are keyed by the sid of member.getChannel(), so the member must have a
     * channel. Otherwise they follow the same path as the message events.
     */
    @Override
    public void onMemberAdded(final Member member) {
        if (member == null) {
            return; // todo call invalid argument exception, or throw exception ?
        }

        Channel channel = member.getChannel();

        logger.d("onMemberAdded channel " + channel.getSid() + "|" + channel.hashCode());
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        if (listenerHandlerMap == null) {
            return;
        }
        logger.d("onMemberAdded channel listeners " +  listenerHandlerMap.toString());

        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onMemberAdded channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            if (handler != null) {
                logger.d("onMemberAdded handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("onMemberAdded calling listener");
                            listener.onMemberAdded(member);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same lookup-and-post path as onMemberAdded, with the reason passed through.
     */
    @Override
    public void onMemberUpdated(final Member member, final Member.UpdateReason reason) {

        if (member == null) {
            return; // todo call invalid argument exception, or throw exception ?
        }

        Channel channel = member.getChannel();

        logger.d("onMemberUpdated channel " + channel.getSid() + "|" + channel.hashCode());
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        if (listenerHandlerMap == null) {
            return;
        }
        logger.d("onMemberUpdated channel listeners " +  listenerHandlerMap.toString());

        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onMemberUpdated channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            if (handler != null) {
                logger.d("onMemberUpdated handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("onMemberUpdated calling listener");
                            listener.onMemberUpdated(member, reason);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same lookup-and-post path as onMemberAdded, for a removed member.
     */
    @Override
    public void onMemberDeleted(final Member member) {

        if (member == null) {
            return; // todo call invalid argument exception, or throw exception ?
        }

        Channel channel = member.getChannel();

        logger.d("onMemberDeleted channel " + channel.getSid() + "|" + channel.hashCode());
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        if (listenerHandlerMap == null) {
            return;
        }
        logger.d("onMemberDeleted channel listeners " +  listenerHandlerMap.toString());

        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onMemberDeleted channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            if (handler != null) {
                logger.d("onMemberDeleted handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("onMemberDeleted calling listener");
                            listener.onMemberDeleted(member);
                        }
                    }
                });
            }
        }
    }

    /**
     * Typing events follow the member path, so listeners on the member's channel receive them.
     */
    @Override
    public void onTypingStarted(final Member member) {

        if (member == null) {
            return; // todo call invalid argument exception, or throw exception ?
        }

        Channel channel = member.getChannel();

        logger.d("onTypingStarted channel " + channel.getSid() + "|" + channel.hashCode());
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        if (listenerHandlerMap == null) {
            return;
        }
        logger.d("onTypingStarted channel listeners " +  listenerHandlerMap.toString());

        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onTypingStarted channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            if (handler != null) {
                logger.d("onTypingStarted handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("onTypingStarted calling listener");
                            listener.onTypingStarted(member);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same lookup-and-post path as onTypingStarted.
     */
    @Override
    public void onTypingEnded(final Member member) {

        if (member == null) {
            return; // todo call invalid argument exception, or throw exception ?
        }

        Channel channel = member.getChannel();

        logger.d("onTypingEnded channel " + channel.getSid() + "|" + channel.hashCode());
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        if (listenerHandlerMap == null) {
            return;
        }
        logger.d("onTypingEnded channel listeners " +  listenerHandlerMap.toString());

        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onTypingEnded channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            if (handler != null) {
                logger.d("onTypingEnded handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("onTypingEnded calling listener");
                            listener.onTypingEnded(member);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does two things. It notifies the client-level forwarder first, and does so even when the sid
     * has no channel listeners. It then fans out to the channel listeners as the other events do.
     * The channel is used without a null check.
     */
    @Override
    public void onSynchronizationChanged(final Channel channel) {

        logger.d("onSynchronizationChanged channel " + channel.getSid() + "|" + channel.hashCode());
        // Notify our Client listeners
        listenerForwarder.onChannelSynchronizationChange(channel);

        // Reached only after the forwarder has already been given the event. Returning here skips
        // only the per-channel listeners.
        Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channel.getSid());
        if (listenerHandlerMap == null) {
            return;
        }

        logger.d("onSynchronizationChanged channel listeners " +  listenerHandlerMap.toString());
        for (Map.Entry<ChannelListener, Handler> listenerHandlerEntry : listenerHandlerMap.entrySet()) {
            final ChannelListener listener = listenerHandlerEntry.getKey();
            logger.d("onSynchronizationChanged channel listener " + listener.hashCode());
            Handler handler = listenerHandlerEntry.getValue();
            if (handler != null) {
                logger.d("onSynchronizationChanged handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("onSynchronizationChanged calling listener");
                            listener.onSynchronizationChanged(channel);
                        }
                    }
                });
            }
        }
    }

    /**
     * Changes happen only inside this lock. A published inner map is a plain HashMap that is never
     * changed again: each change is made on a copy, which the outer put then publishes, so the
     * event methods iterate over a map that no other thread changes. Each listener has one entry
     * per channel sid.
     */
    void addChannelListener(String channelSid, ChannelListener channelListener, Handler handler) {
        // The lock makes each get-copy-put a single step. Without it, two adds for sid S could
        // both copy the same old map, and the second put would drop the first listener: from {}
        // both would build single-entry maps and only one would survive.
        synchronized(this) {
            Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channelSid);
            if (listenerHandlerMap != null) {
                // put replaces an existing key. Adding L with H1 and then L with H2 leaves {L=H2},
                // so L is then called only on H2.
                listenerHandlerMap = new HashMap<ChannelListener, Handler>(listenerHandlerMap);
                listenerHandlerMap.put(channelListener, handler);
            } else {
                // The first listener for a sid creates the inner map. That also makes the event
                // methods stop returning early for this sid.
                listenerHandlerMap = new HashMap<ChannelListener, Handler>();
                listenerHandlerMap.put(channelListener, handler);
            }
            // This put is what publishes the new or copied inner map.
            channelListenerMap.put(channelSid, listenerHandlerMap);
        }
    }

    /**
     * An unknown sid is a no-op. Removing a listener that is not present still copies and
     * republishes an equal map.
     */
    void removeChannelListener(String channelSid, ChannelListener channelListener) {
        synchronized(this) {
            Map<ChannelListener, Handler> listenerHandlerMap = channelListenerMap.get(channelSid);
            if (listenerHandlerMap != null) {
                // Copied rather than removed in place because an event method may be iterating the
                // old map at this moment.
                listenerHandlerMap = new HashMap<ChannelListener, Handler>(listenerHandlerMap);
                listenerHandlerMap.remove(channelListener);
                // Removing the last listener publishes an empty map rather than removing the sid.
                // Events then find a map and post nothing.
                channelListenerMap.put(channelSid, listenerHandlerMap);
            }
        }
    }

    /**
     * Dropping the whole entry sends the event methods to their early return. The lock matters
     * here too: if an add had read the old map just before this remove, its copy-and-put could
     * otherwise bring back every listener removed here.
     */
    void removeAllChannelListeners(String channelSid) {
        synchronized(this) {
            channelListenerMap.remove(channelSid);
        }
    }

    /**
     * Static, so every instance and the inner forwarder write through the same logger.
     */
    private static final Logger logger = Logger.getLogger(ClientInternalListener.class);

}
