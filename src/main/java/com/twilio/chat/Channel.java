package com.twilio.chat;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.twilio.chat.internal.CallbackListenerForwarder;
import com.twilio.chat.internal.DateUtils;
import com.twilio.chat.internal.HandlerUtil;
import com.twilio.chat.internal.RethrowingForwarder;
import com.twilio.chat.internal.StatusListenerForwarder;
import com.twilio.messaging.internal.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Wraps a native channel through nativeHandle. Any instance not rebuilt from a parcel starts with
 * an empty listener forwarder, and dispose must be called to release the native side.
 */
public final class Channel implements Parcelable, Disposable {
    /**
     *
     * The Channel level of notifications that a user subscribes to.
     *
     */

    public enum NotificationLevel {

        /**
         * Use whatever setting is globally specified for notification level.
         */
        DEFAULT(0),

        /**
         * Notifications for the channel are muted.
         */
        MUTED(1);


        private final int value;

        NotificationLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants. A value with no matching constant throws
         * IllegalStateException.
         */
        public static NotificationLevel fromInt(int value) {
            for (NotificationLevel t : NotificationLevel.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }

            throw new IllegalStateException(
                    "Invalid value " + value + " for NotificationLevel");
        }
    }

    /**
     *
     * The channel status types.
     *
     */

    public enum ChannelStatus {

        /**
         * This user has been invited to the channel and has not yet joined or declined
         * participation.
         */
        INVITED(0),

        /**
         * This user is taking part in this channel.
         */
        JOINED(1),

        /**
         * This user does not participate in this channel.
         */
        NOT_PARTICIPATING(2),

        /**
         * The relationship between this user and chat channel is unknown.
         * Check the {@link Channel#getSynchronizationStatus()} to fix.
         */
        UNKNOWN(3);


        private final int value;

        ChannelStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The values are 0 through 3. Any other value throws IllegalStateException.
         */
        public static ChannelStatus fromInt(int value) {
            for (ChannelStatus t : ChannelStatus.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }

            throw new IllegalStateException(
                    "Invalid value " + value + " for ChannelStatus");
        }
    }

    /**
     *
     * The types of Channels.
     *
     */

    public enum ChannelType {

        /**
         * The channel type PUBLIC can be joined as well as left.
         */
        PUBLIC(0),

        /**
         * The channel type PRIVATE does not allow the users to join or leave the channel.
         */
        PRIVATE(1);


        private final int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 0 (PUBLIC) and 1 (PRIVATE) are accepted. Any other value throws
         * IllegalStateException.
         */
        public static ChannelType fromInt(int value) {
            for (ChannelType t : ChannelType.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }

            throw new IllegalStateException(
                    "Invalid value " + value + " for ChannelType");
        }
    }

    /**
     *
     * The levels of synchronization for channels.
     *
     */

    public enum SynchronizationStatus {

        /**
         * A set of locally created channels that do not yet have a server
         * identifier assigned. They are not considered to be part of the common channel list
         * regardless of their status.
         */
        NONE(0),

        /**
         * The channel's locally assigned identifier is known.
         * The channel has not yet been added to the synchronized channel list.
         */
        IDENTIFIER(1),

        /**
         * The channel's metadata is known, including the unique identifier and the channel
         * type (PUBLIC or PRIVATE).
         */
        METADATA(2),

        /**
         * Synchronization of the channel is complete and the channel has been added
         * to the synchronized channel list.
         */
        ALL(3),

        /**
         * Synchronization of the channel has failed.
         */
        FAILED(4);


        private final int value;

        SynchronizationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * FAILED is never at least anything, and nothing is ever at least FAILED, including FAILED
         * itself. For example, ALL(3).isAtLeast(METADATA(2)) is true,
         * METADATA(2).isAtLeast(ALL(3)) is false, and FAILED.isAtLeast(NONE) is false even though
         * 4 >= 0.
         */
        public boolean isAtLeast(SynchronizationStatus s) {
            if (s == SynchronizationStatus.FAILED || this == SynchronizationStatus.FAILED) {
                return false;
            }

            /*
             * The comparison here is safe because the FAILED entry is explicitly excluded,
             * and none of the other enumerations has an out-of-order value
             */
            return getValue() >= s.getValue();
        }

        /**
         * The values are 0 through 4. The ordering used by isAtLeast depends on NONE to ALL
         * staying in ascending order.
         */
        public static SynchronizationStatus fromInt(int value) {
            for (SynchronizationStatus t : SynchronizationStatus.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }

            throw new IllegalStateException(
                    "Invalid value " + value + " for SynchronizationStatus");
        }
    }

    public enum UpdateReason {

        /**
         * The status of this channel has changed.
         * {@link Channel#getStatus() }
         */
        STATUS(1),

        /**
         * The last consumed message index for this channel has changed.
         */
        LAST_CONSUMED_MESSAGE_INDEX(2),

        /**
         * The unique name for this channel has changed.
         * {@link Channel#getUniqueName()}
         */
        UNIQUE_NAME(3),

        /**
         * The friendly name for this channel has changed.
         * {@link Channel#getFriendlyName()}
         */
        FRIENDLY_NAME(4),

        /**
         * The attributes for this channel have changed.
         * {@link Channel#getAttributes()}
         */
        ATTRIBUTES(5),

        /**
         * The last message for this channel has changed.
         * {@link Channel#getLastMessageDate()}
         */
        LAST_MESSAGE(6),


        /**
         * The notification level for this channel has changed.
         * {@link Channel#getNotificationLevel()}
         */
        NOTIFICATION_LEVEL(7);

        private final int value;

        UpdateReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The values start at 1, so 0 throws IllegalStateException, like any other unknown value.
         */
        public static UpdateReason fromInt(int value) {
            for (UpdateReason t : UpdateReason.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }

            throw new IllegalStateException(
                    "Invalid value " + value + " for UpdateReason");
        }

    }

    private static final Logger logger = Logger.getLogger(Channel.class);

    /**
     * Pointer to the native channel. It is 0 after dispose.
     */
    protected long nativeHandle;
    /**
     * Set only by dispose. Every checked method consults it, but it only causes a log.
     */
    private boolean isDisposed = false;
    private ChannelListenerForwarder listenerForwarder;
    private native ChatClient chatClient();

    /**
     * Each instance gets its own forwarder, so listeners added here are not shared with other
     * Channel objects for the same SID.
     */
    protected Channel(long handle) {
        nativeHandle = handle;
        listenerForwarder = new ChannelListenerForwarder();
    }

    /**
     *
     * The unique identifier for a {@link Channel} is assigned by the Chat Service.
     * The SID is globally unique within the service instance.
     *
     * @return The unique identifier
     */

    public native String getSid();

    /**
     * A channel may have an optional friendly name.
     *
     * @return The friendly name or empty
     */

    public native String getFriendlyName();

    /**
     * Get the current {@link NotificationLevel} of the user.
     *
     * @return The current level, or null if not assigned.
     */

    public native NotificationLevel getNotificationLevel();

    /**
     * Set the friendly name for the channel. This name is visible to all users who can
     * see the channel.
     *
     * @param friendlyName The friendly name of the channel. To remove the friendly name
     * from the channel, call this with a null name parameter.
     * @param listener Permission level and error information
     */

    public void setFriendlyName(String friendlyName, StatusListener listener) {
        checkDisposed("setFriendlyName");
        // The caller's listener is wrapped in a StatusListenerForwarder before it is handed to
        // native code.
        nativeSetFriendlyName(friendlyName, new StatusListenerForwarder(listener));
    }

    /**
     *
     * Set the {@link NotificationLevel} of the user.
     *
     * @param notificationLevel Set the notification level, if `DEFAULT` notifications will be delivered according to the
     * global push notification setting the user has set.
     * @param listener Permission level and error information
     */

    public void setNotificationLevel(NotificationLevel notificationLevel,
                                     StatusListener listener) {
        checkDisposed("setNotificationLevel");
        nativeSetNotificationLevel(notificationLevel,
                new StatusListenerForwarder(listener));
    }

    /**
     * A channel's type indicates if other users may join or not.
     *
     * @return The channel type
     */

    public native ChannelType getType();

    /**
     *
     * A channel may have an optional unique name.
     *
     * @return The unique name associated with the channel or empty.
     */

    public native String getUniqueName();

    /**
     * Set the unique name for the channel. This name corresponds to {@link #getUniqueName()}.
     *
     * @param uniqueName The unique name of the channel.
     *                   To remove the unique name from the channel, call this with a null name parameter.
     * @param listener The result listener
     */

    public void setUniqueName(String uniqueName, StatusListener listener) {
        checkDisposed("setUniqueName");
        nativeSetUniqueName(uniqueName, new StatusListenerForwarder(listener));
    }

    /**
     * A channel may have zero or more member defined attributes that are exposed to the other
     * members of the channel.
     *
     * @return The attributes or an empty set of attributes
     */

    @NonNull
    public Attributes getAttributes() {
        // Never returns null. A JSON parse failure is logged and Attributes.DEFAULT is returned in
        // its place.
        checkDisposed("getAttributes");
        String attrString = nativeGetAttributes();

        try {
            return Attributes.parse(attrString);
        } catch (JSONException e) {
            logger.e("Unable to parse channel attributes", e);
            return Attributes.DEFAULT;
        }
    }

    /**
     *
     * Updates the attributes for the channel.
     *
     * @param attributes The updated attributes
     * @param listener Permission level and error information
     */

    public void setAttributes(Attributes attributes, StatusListener listener) {
        checkDisposed("setAttributes");
        // A null argument is sent as Attributes.DEFAULT. Passing null does not clear the
        // attributes.
        Attributes attributesSet =
                (attributes != null ? attributes : Attributes.DEFAULT);
        nativeSetAttributes(attributesSet.toString(), new StatusListenerForwarder(listener));
    }

    /**
     *
     * The message collection for the channel.
     *
     * @return The message collection
     */

    public Messages getMessages() {
        return nativeGetMessages();
    }

    /**
     * Return the status of this user relative to the relationship with the chat channel.
     *
     * @return The status or null if the status is not known
     */

    public native ChannelStatus getStatus();
    
    /**
     * Registers a listener that will be notified of changes to this channel.
     *
     * @param listener The listener
     */

    public void addListener(ChannelListener listener) {
        checkDisposed("addListener");
        // A null listener is ignored before it is stored, and before the immediate synchronization
        // callback.
        if (listener == null) {
            return;
        }
        // Listeners are keyed by the channel's current SID. removeListener and removeAllListeners
        // must see the same SID to find them.
        listenerForwarder.addChannelListener(getSid(), listener, HandlerUtil.setupListenerHandler());
        ChannelListener rethrowingListener =
                RethrowingForwarder.create(listener, ListenerException.class);
        /* This is fired off immediately so the client application can synchronize without
         * having to check the channel manually.
         */
        rethrowingListener.onSynchronizationChanged(this);
    }

    /**
     * De-registers a listener for this channel.
     *
     * @param listener The listener
     */

    public void removeListener(ChannelListener listener) {
        checkDisposed("removeListener");
        listenerForwarder.removeChannelListener(getSid(), listener);
    }

    public void removeAllListeners() {
        checkDisposed("removeAllListeners");
        listenerForwarder.removeAllChannelListeners(getSid());
    }

    /**
     *
     * The member collection for this channel.
     *
     * @return The member collection
     */

    public Members getMembers() {
        return nativeGetMembers();
    }

    /**
     *
     * Join the user to the channel.
     *
     * @param listener The listener
     */

    public void join(StatusListener listener) {
        checkDisposed("join");
        nativeJoin(new StatusListenerForwarder(listener));
    }

    /**
     *
     * Leave the channel.
     *
     * @param listener permission level and error information
     */

    public void leave(StatusListener listener) {
        checkDisposed("leave");
        nativeLeave(new StatusListenerForwarder(listener));
    }

    /**
     *
     * Destroy the channel.
     *
     * @param listener permission level and error information
     */

    public void destroy(StatusListener listener) {
        checkDisposed("destroy");
        nativeDestroy(new StatusListenerForwarder(listener));
    }


    /**
     *
     * Decline the invitation.
     *
     * @param listener permission level and error information
     */

    public void declineInvitation(StatusListener listener) {
        checkDisposed("declineInvitation");
        nativeDeclineInvitation(new StatusListenerForwarder(listener));
    }

    /**
     * Used to inform the channel that the current user is typing.
     */

    public native void typing();

    /**
     *
     * Gets the synchronization status.
     *
     * @return The status of this {@link Channel}
     */

    public native SynchronizationStatus getSynchronizationStatus();

    /**
     *
     * The timestamp when this channel was created.
     *
     *
     * @return ISO date-time string
     */

    public native String getDateCreated();

    /**
     * The timestamp when this channel was created.
     *
     * @return ISO date-time string as Date object.
     */

    public Date getDateCreatedAsDate() {
        checkDisposed("getDateCreatedAsDate");
        // The ISO 8601 string from getDateCreated is converted here. How a null or empty string is
        // handled is left to DateUtils.
        return DateUtils.parseIso8601DateTime(getDateCreated());
    }

    /**
     *
     * User who created the channel.
     *
     * @return The identity
     */

    public native String getCreatedBy();

    /**
     *
     * The last time a channel properties were changed
     *
     * @return ISO date-time string
     */

    public native String getDateUpdated();

    /**
     * The last time a channel properties were changed.
     *
     * @return ISO date-time string as a Date object
     */

    public Date getDateUpdatedAsDate() {
        checkDisposed("getDateUpdatedAsDate");
        // Same conversion as getDateCreatedAsDate, applied to getDateUpdated.
        return DateUtils.parseIso8601DateTime(getDateUpdated());
    }

    /**
     * The timestamp of the last message in the channel.
     *
     * @return The date, or null if there is no last message date
     */

    public Date getLastMessageDate() {
        checkDisposed("getLastMessageDate");
        // A null date from native means the channel has no last message. It is returned as null
        // without being parsed.
        String date = nativeGetLastMessageDate();
        if (date == null) {
            return null;
        }
        return DateUtils.parseIso8601DateTime(date);
    }

    /**
     * The index of the last message in the channel.
     *
     * @return Last message index
     */

    public native Long getLastMessageIndex();

    /**
     * Gets the total number of messages in the channel.
     *
     * @param listener Operation result error information and results
     */

    public void getMessagesCount(CallbackListener<Long> listener) {
        checkDisposed("getMessagesCount");
        // The result arrives asynchronously through the forwarded callback, not as a return value.
        nativeGetMessagesCount(new CallbackListenerForwarder<>(listener));
    }

    /**
     *
     * Gets the number of unconsumed messages in the channel.
     *
     * @param listener The query listener.
     */

    public void getUnconsumedMessagesCount(CallbackListener<Long> listener) {
        checkDisposed("getUnconsumedMessagesCount");
        nativeGetUnconsumedMessagesCount(new CallbackListenerForwarder<>(listener));
    }

    /**
     * Gets the total number of members in the channel.
     *
     * @param listener The query listener.
     */

    public void getMembersCount(CallbackListener<Long> listener) {
        checkDisposed("getMembersCount");
        nativeGetMembersCount(new CallbackListenerForwarder<>(listener));
    }

    @Override
    public void dispose() {
        // Locks on this so two threads cannot both reach nativeDispose. A second dispose logs
        // through checkDisposed, skips nativeDispose, and leaves the object disposed with handle
        // 0.
        synchronized (this) {
            checkDisposed("dispose");
            if (!isDisposed) {
                nativeDispose();
            }

            // Zeroed in every case, so a later writeToParcel writes 0 and a Channel rebuilt from
            // that parcel has handle 0.
            nativeHandle = 0;
            isDisposed = true;
        }
    }

    /*
     * Parcelable implementation
     */

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors. It holds only a long.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the native handle goes into the parcel. Listeners do not travel with it.
        dest.writeLong(nativeHandle);
    }

    /**
     * Parcels carry only the native handle, so a Channel can be rebuilt only where that handle
     * still refers to a live native object.
     */
    public static final Parcelable.Creator<Channel> CREATOR
            = new Parcelable.Creator<Channel>() {
        public Channel createFromParcel(Parcel in) {
            long nativeHandle = in.readLong();
            // The rebuilt Channel wraps the same handle but gets its own empty listener forwarder.
            // It is also not marked disposed, even when the handle read back is 0.
            return new Channel(nativeHandle);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };


    /**
     * Only logs. It never throws or returns early, so every caller goes on into its native call
     * even after dispose, when the handle is already 0.
     */
    private void checkDisposed(String method) {
        if (isDisposed) {
            logger.e("Attempt to use disposed object in Channel#" + method);
        }
    }

    private native void nativeSetFriendlyName(String friendlyName,
            StatusListener listener);

    private native void nativeSetUniqueName(String uniqueName, StatusListener listener);

    private native String nativeGetAttributes();

    private native void nativeSetAttributes(String attributes, StatusListener listener);

    private native void nativeJoin(StatusListener listener);

    private native void nativeLeave(StatusListener listener);

    private native void nativeDestroy(StatusListener listener);

    private native void nativeDeclineInvitation(StatusListener listener);

    private native void nativeGetMessagesCount(CallbackListener<Long> listener);

    private native void nativeGetUnconsumedMessagesCount(CallbackListener<Long> listener);

    private native void nativeGetMembersCount(CallbackListener<Long> listener);

    private native Messages nativeGetMessages();

    private native Members nativeGetMembers();

    private native String nativeGetLastMessageDate();

    private native void nativeDispose();

    private native void nativeSetNotificationLevel(NotificationLevel notificationLevel,
            StatusListener listener);

    /**
     * Fans each native channel event out to the listeners registered for the event's channel SID,
     * posting every call on that listener's Handler.
     */
    private static class ChannelListenerForwarder implements ChannelListener {

        private static final Logger logger =
                Logger.getLogger(ChannelListenerForwarder.class);

        /**
         * Maps a channel SID to that channel's wrapped listeners, each with the Handler it is
         * posted on. This map belongs to one Channel instance, so two instances with the same SID
         * keep separate sets. Only addChannelListener holds both locks at once, the outer one
         * first; nothing takes the outer lock while holding an inner one.
         */
        private Map<String, Map<ChannelListener, Handler>> channelListenerMap =
                new HashMap<>();

        @Override
        public void onMessageAdded(final Message message) {
            // A null message is logged and dropped, because its channel, and so its listener set,
            // cannot be found.
            if (message == null) {
                logger.e("onMessageAdded called with null message - " +
                        "this shouldn't happen");
                return;
            }

            // The SID used for lookup comes from the message's own channel, not from the Channel
            // that owns this forwarder.
            final Channel channel = message.getChannel();
            logger.d("onMessageAdded channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            // No listeners were ever added for this SID, or removeAllChannelListeners has dropped
            // them, so the event goes nowhere.
            if (listeners == null) {
                return;
            }

            // The inner map stays locked while entries are posted. An add or remove for the same
            // SID waits until the whole loop has finished.
            synchronized (listeners) {
                logger.d("onMessageAdded channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onMessageAdded channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

                    // Entries whose Handler is null are skipped without a log, so those listeners
                    // never get this event.
                    if (handler != null) {
                        logger.d("onMessageAdded handler not null.");
                        // The listener runs later on the Handler's thread. Removing a listener
                        // does not cancel a runnable already posted, so one more event can arrive
                        // after removal.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked inside the runnable as well, because the call runs later
                                // on another thread.
                                if (listener != null) {
                                    logger.d("onMessageAdded calling listener");
                                    listener.onMessageAdded(message);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onMessageUpdated(final Message message,
                final Message.UpdateReason reason) {
            if (message == null) {
                logger.e("onMessageUpdated called with null message - " +
                        "this shouldn't happen");
                return;
            }

            final Channel channel = message.getChannel();
            logger.d("onMessageUpdated channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                logger.d("onMessageUpdated channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onMessageUpdated channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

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
        }

        @Override
        public void onMessageDeleted(final Message message) {
            if (message == null) {
                logger.e("onMessageDeleted called with null message - " +
                        "this shouldn't happen");
                return;
            }

            final Channel channel = message.getChannel();
            logger.d("onMessageDeleted channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                logger.d("onMessageDeleted channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onMessageDeleted channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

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
        }

        @Override
        public void onMemberAdded(final Member member) {
            // A null member is logged and dropped, because its channel cannot be found to look up
            // listeners.
            if (member == null) {
                logger.e("onMemberAdded called with null member - this shouldn't happen");
                return;
            }

            final Channel channel = member.getChannel();
            logger.d("onMemberAdded channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                logger.d("onMemberAdded channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onMemberAdded channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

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
        }

        @Override
        public void onMemberUpdated(final Member member,
                final Member.UpdateReason reason) {
            if (member == null) {
                logger.e("onMemberUpdated called with null member - this shouldn't happen");
                return;
            }

            final Channel channel = member.getChannel();
            logger.d("onMemberUpdated channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                logger.d("onMemberUpdated channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onMemberUpdated channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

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
        }

        @Override
        public void onMemberDeleted(final Member member) {
            if (member == null) {
                logger.e("onMemberDeleted called with null member - this shouldn't happen");
                return;
            }

            final Channel channel = member.getChannel();
            logger.d("onMemberDeleted channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                logger.d("onMemberDeleted channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onMemberDeleted channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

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
        }

        @Override
        public void onTypingStarted(final Channel channel, final Member member) {
            // Only the member is checked for null here. The channel comes as an argument and is
            // used directly for the SID lookup.
            if (member == null) {
                logger.e("onTypingStarted called with null member - this shouldn't happen");
                return;
            }

            logger.d("onTypingStarted channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                logger.d("onTypingStarted channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onTypingStarted channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

                    if (handler != null) {
                        logger.d("onTypingStarted handler not null.");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    logger.d("onTypingStarted calling listener");
                                    listener.onTypingStarted(channel, member);
                                }
                            }
                        });
                    }

                }
            }
        }

        @Override
        public void onTypingEnded(final Channel channel, final Member member) {
            if (member == null) {
                logger.e("onTypingEnded called with null member - this shouldn't happen");
                return;
            }

            logger.d("onTypingEnded channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                logger.d("onTypingEnded channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onTypingEnded channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

                    if (handler != null) {
                        logger.d("onTypingEnded handler not null.");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    logger.d("onTypingEnded calling listener");
                                    listener.onTypingEnded(channel, member);
                                }
                            }
                        });
                    }

                }
            }
        }

        @Override
        public void onSynchronizationChanged(final Channel channel) {
            // This event carries no message or member, so the passed channel alone chooses the
            // listener set. The channel is not checked for null.
            logger.d("onSynchronizationChanged channel " + channel.getSid() + "|" + channel.hashCode());

            Map<ChannelListener, Handler> listeners;
            synchronized (channelListenerMap) {
                listeners = channelListenerMap.get(channel.getSid());
            }

            if (listeners == null) {
                return;
            }

            synchronized (listeners) {
                logger.d("onSynchronizationChanged channel listeners " + listeners.toString());
                for (Map.Entry<ChannelListener, Handler> entry : listeners.entrySet()) {
                    final ChannelListener listener = entry.getKey();
                    logger.d("onSynchronizationChanged channel listener " + listener.hashCode());
                    Handler handler = entry.getValue();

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
        }

        /**
         * The key stored is the RethrowingForwarder wrapper, not the caller's listener. Adding the
         * same listener twice replaces its Handler only if two wrappers of one listener compare
         * equal; otherwise both copies stay and each gets every event.
         */
        void addChannelListener(String sid, ChannelListener listener, Handler handler) {
            ChannelListener rethrowingListener =
                    RethrowingForwarder.create(listener, ListenerException.class);
            // The lookup and the insert run under one hold of the outer lock, so two first-time
            // adds for one SID share one map, and removeAllChannelListeners cannot detach the map
            // between them. The put into an existing map also takes the inner lock so it cannot
            // overlap a dispatch loop.
            Map<ChannelListener, Handler> existingMap;
            synchronized (channelListenerMap) {
                existingMap = channelListenerMap.get(sid);
                if (existingMap != null) {
                    synchronized (existingMap) {
                        existingMap.put(rethrowingListener, handler);
                    }
                } else {
                    // The new map is filled before it is published, so no other thread sees it
                    // empty.
                    existingMap = new HashMap<>();
                    existingMap.put(rethrowingListener, handler);
                    channelListenerMap.put(sid, existingMap);
                }
            }
        }

        /**
         * A SID with no entry is a silent no-op. The inner map is kept even when it becomes empty.
         */
        void removeChannelListener(String sid, ChannelListener listener) {
            Map<ChannelListener, Handler> existingMap;
            synchronized (channelListenerMap) {
                existingMap = channelListenerMap.get(sid);
            }

            if (existingMap != null) {
                // Removal builds a fresh wrapper to use as the lookup key. It finds the stored
                // entry only if wrappers of the same listener are equal and hash alike. If nothing
                // matches, nothing is removed.
                ChannelListener rethrowingListener =
                        RethrowingForwarder.create(listener, ListenerException.class);
                synchronized (existingMap) {
                    existingMap.remove(rethrowingListener);
                }
            }
        }

        /**
         * Drops every listener for the SID at once. A dispatch that already fetched the inner map
         * can still finish posting from it.
         */
        void removeAllChannelListeners(String sid) {
            synchronized (channelListenerMap) {
                channelListenerMap.remove(sid);
            }
        }
    }
}
