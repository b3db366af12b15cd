/*
 * Fans each chat client event out to every registered listener, posting each call onto the Handler
 * that was set up for that listener when it was added. Listeners are wrapped by
 * RethrowingForwarder before storage, and the wrapper is the map key. The last synchronization
 * status and connection state are remembered as they arrive, and replayed to any listener added
 * later. Channel events with a null channel are dropped before logging or forwarding, while the
 * other events pass their arguments through unchecked.
 */
package com.twilio.chat.internal;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.ListenerException;
import com.twilio.chat.User;
import com.twilio.messaging.internal.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listener that forwards client events to all registered listeners,
 * each on its own handler.
 */
public class ChatClientListenerForwarder implements ChatClientListener {

    private static final Logger logger = Logger.getLogger(ChatClientListenerForwarder.class);

    /**
     * Keys are the wrapped listeners and values are their handlers; a concurrent map lets events
     * be forwarded while listeners are added or removed on other threads.
     */
    Map<ChatClientListener, Handler> listeners = new ConcurrentHashMap<>();

    /*
    Last known client state, replayed to newly added listeners
     */
    private ChatClient.SynchronizationStatus rememberedClientSyncState = null;
    /**
     * Written only by onClientSynchronization and onConnectionStateChange; null means there is
     * nothing to replay yet.
     */
    private ChatClient.ConnectionState rememberedClientConnectState = null;

    public void addListener(@NonNull ChatClientListener listener_) {
        if (listener_ == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        // Each listener gets its own handler, so its events are posted there independently of the
        // others.
        final Handler handler = HandlerUtil.setupListenerHandler();

        // The wrapper, not the caller's object, is what gets stored and later notified.
        final ChatClientListener listener =
                RethrowingForwarder.create(listener_, ListenerException.class);
        listeners.put(listener, handler);

        /*
        On add listener "replay" last client related state
         */
        if (rememberedClientSyncState != null) {
            // The replay calls the listener directly on the calling thread rather than posting to
            // its handler; sync status is replayed before connection state.
            listener.onClientSynchronization(rememberedClientSyncState);
        }
        if (rememberedClientConnectState != null) {
            listener.onConnectionStateChange(rememberedClientConnectState);
        }
    }

    public void removeListener(@NonNull ChatClientListener listener_) {
        if (listener_ == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }

        // A fresh wrapper is built for the lookup, so the entry is removed only if this wrapper
        // equals the one stored by addListener; an unknown listener is a no-op.
        final ChatClientListener listener =
                RethrowingForwarder.create(listener_, ListenerException.class);
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        // Remembered states are kept, so a listener added after clearing still gets the replay.
        this.listeners.clear();
    }

    /*
    Helper function for diagnose/logging
     */
    private void logChannel(String prefixText, final Channel channel) {
        // Callers must pass a non-null channel; every caller checks for null first.
        logger.d(prefixText + " sid|" + channel.getSid() + "| " + channel.hashCode());
    }

    /**
     * Each event method supplies one of these to call the matching listener method.
     */
    private interface ListenerNotifier {
        void onNotify(ChatClientListener listener);
    }

    private void notifyListeners(final ListenerNotifier notifier) {
        for (final Map.Entry<ChatClientListener, Handler> entry : this.listeners.entrySet()) {
            final ChatClientListener listener = entry.getKey();
            Handler handler = entry.getValue();
            // Delivery is asynchronous, and this method returns before any listener runs. Listener
            // order follows map iteration, not the order of adds, and a listener added or removed
            // during the loop may or may not be notified.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifier.onNotify(listener);
                }
            });
        }
    }

    @Override
    public void onChannelJoined(final Channel channel) {

        // A null channel is dropped silently, with no log and no listener call.
        if (channel == null) {
            return;
        }

        logChannel("onChannelJoined", channel);

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onChannelJoined(channel);
            }
        });
    }

    @Override
    public void onChannelInvited(final Channel channel) {

        if (channel == null) {
            return;
        }

        logChannel("onChannelInvited", channel);

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onChannelInvited(channel);
            }
        });
    }

    @Override
    public void onChannelAdded(final Channel channel) {

        if (channel == null) {
            return;
        }

        logChannel("onChannelAdded", channel);

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onChannelAdded(channel);
            }
        });
    }

    @Override
    public void onChannelUpdated(final Channel channel, final Channel.UpdateReason reason) {
        // Only the channel is checked; a null reason is forwarded as is.
        if (channel == null) {
            return;
        }

        logChannel("onChannelUpdated", channel);

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onChannelUpdated(channel, reason);
            }
        });
    }

    @Override
    public void onChannelDeleted(final Channel channel) {

        if (channel == null) {
            return;
        }

        logChannel("onChannelDeleted", channel);

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onChannelDeleted(channel);
            }
        });
    }

    @Override
    public void onUserUpdated(final User user, final User.UpdateReason reason) {

        // User events have no null check, so the user value reaches listeners unchanged.
        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onUserUpdated(user, reason);
            }
        });
    }

    @Override
    public void onUserSubscribed(final User user) {

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onUserSubscribed(user);
            }
        });
    }

    @Override
    public void onUserUnsubscribed(final User user) {

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onUserUnsubscribed(user);
            }
        });
    }

    @Override
    public void onError(final ErrorInfo errorInfo) {
        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onError(errorInfo);
            }
        });
    }

    @Override
    public void onNewMessageNotification(final String channelSid,
                                         final String messageSid,
                                         final long messageIndex) {

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onNewMessageNotification(channelSid, messageSid, messageIndex);
            }
        });
    }

    @Override
    public void onAddedToChannelNotification(final String channelId) {

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onAddedToChannelNotification(channelId);
            }
        });
    }

    @Override
    public void onInvitedToChannelNotification(final String channelId) {

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onInvitedToChannelNotification(channelId);
            }
        });
    }

    @Override
    public void onRemovedFromChannelNotification(final String channelId) {

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onRemovedFromChannelNotification(channelId);
            }
        });
    }

    @Override
    public void onNotificationSubscribed() {
        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onNotificationSubscribed();
            }
        });
    }

    @Override
    public void onNotificationFailed(final ErrorInfo errorInfo) {
        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onNotificationFailed(errorInfo);
            }
        });
    }

    @Override
    public void onChannelSynchronizationChange(final Channel channel) {
        // Unlike the other channel events, a null channel is not filtered here.
        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onChannelSynchronizationChange(channel);
            }
        });
    }

    @Override
    public void onClientSynchronization(final ChatClient.SynchronizationStatus synchronizationStatus) {
        // The status must be non-null because toString is called before it is stored.
        logger.d("Client synchronization update - " + synchronizationStatus.toString());
        // Stored before posting, so a listener added after this call is replayed this status.
        this.rememberedClientSyncState = synchronizationStatus;
        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onClientSynchronization(synchronizationStatus);
            }
        });
    }

    @Override
    public void onConnectionStateChange(final ChatClient.ConnectionState connectionState) {
        // No null check: a null state is stored and turns off connection replay, since addListener
        // skips null.
        this.rememberedClientConnectState = connectionState;
        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onConnectionStateChange(connectionState);
            }
        });
    }

    @Override
    public void onTokenExpired() {

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onTokenExpired();
            }
        });
    }

    @Override
    public void onTokenAboutToExpire() {

        notifyListeners(new ListenerNotifier() {
            @Override
            public void onNotify(ChatClientListener l) {
                l.onTokenAboutToExpire();
            }
        });
    }
}
