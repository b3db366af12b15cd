package com.twilio.chat;

import androidx.annotation.NonNull;

import com.twilio.chat.internal.CallbackListenerForwarder;
import com.twilio.messaging.internal.Logger;

import java.util.List;

/**
 * Wraps a native handle. Using it after dispose() only logs an error: calls still go through to
 * native code, and nothing throws.
 */
public final class Channels implements Disposable {
    private static final Logger logger = Logger.getLogger(Channels.class);

    /**
     * Cleared to 0 by dispose(). Every native call uses it.
     */
    private long nativeHandle;
    private boolean isDisposed = false;

    protected Channels(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Allows you to set which property the subscribed channels list should sort by.
     */
    public enum SortCriterion {

        /**
         * Last message
         */
        LAST_MESSAGE(0),
        /**
         * FriendlyName
         */
        FRIENDLY_NAME(1),
        /**
         * UniqueName
         */
        UNIQUE_NAME(2);

        private final int value;

        /**
         * The numbers are wire values, and fromInt maps them back. Renumbering changes which
         * constant an int resolves to.
         */
        private SortCriterion(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear search over all constants. fromInt(1) returns FRIENDLY_NAME. An unknown value
         * such as 3 throws IllegalStateException rather than returning null.
         */
        public static SortCriterion fromInt(int i) {
            for (SortCriterion t : SortCriterion.values()) {
                if (t.getValue() == i) {
                    return t;
                }
            }
            throw new IllegalStateException("Invalid value " + i + " for SortCriterion");
        }
    }

    /**
     * Allows you set which direction the subscribed channels list should sort by.
     */
    public enum SortOrder {

        /**
         * Ascending
         */
        ASCENDING(0),

        /**
         * Descending
         */
        DESCENDING(1);

        private final int value;

        private SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Same mapping as SortCriterion.fromInt: 0 gives ASCENDING, 1 gives DESCENDING, anything
         * else throws.
         */
        public static SortOrder fromInt(int i) {
            for (SortOrder t : SortOrder.values()) {
                if (t.getValue() == i) {
                    return t;
                }
            }
            throw new IllegalStateException("Invalid value " + i + " for SortOrder");
        }
    }

    /**
     * Creates a new channel with the provided input parameters.
     *
     * @param friendlyName A human-readable name meeting the application requirements.
     * @param type         Channel type (public or private).
     * @param listener     A callback listener that passes in the channel.
     */
    public void createChannel(String friendlyName, @NonNull Channel.ChannelType type, CallbackListener<Channel> listener) {
        // Only logs when disposed. Execution continues to the native call either way.
        checkDisposed("createChannel");

        // Null is rejected here because type.getValue() below needs a value.
        if (type == null) {
            throw new IllegalArgumentException("ChannelType cannot be null");
        }

        // No unique name and no attributes are sent on this path. Use channelBuilder() to set
        // them.
        nativeCreateChannel(friendlyName,
                null,
                null,
                type.getValue(),
                new CallbackListenerForwarder<>(listener));
    }

    /**
     * Collects optional creation settings. Defaults are null names, PUBLIC type and
     * Attributes.DEFAULT. Each with-method returns this so calls can be chained.
     */
    public static class ChannelBuilder {
        private Channels backref;
        private String friendlyName;
        private String uniqueName;
        Channel.ChannelType type;
        Attributes attributes;

        /**
         * Sets the <code>ChannelBuilder</code> class members to their defaults.
         *
         * @param backref Reference to a channels class instance.
         */
        private ChannelBuilder(Channels backref) {
            // defaults
            this.friendlyName = null;
            this.uniqueName = null;
            this.type = Channel.ChannelType.PUBLIC;
            this.attributes = Attributes.DEFAULT;

            this.backref = backref;
        }

        /**
         * Sets an optional friendly name corresponding to this channel.
         * @param friendlyName A human-readable name meeting the application requirements.
         * @return The builder instance.
         */
        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        /**
         * Sets an optional unique name for this channel.
         * @param uniqueName The unique name meeting the application requirements.
         * @return The builder instance.
         */
        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        /**
         * Sets an optional channel type.
         * @param type Channel type (public or private).
         * @return The builder instance.
         */
        public ChannelBuilder withType(@NonNull Channel.ChannelType type) {
            // Keeps type non-null through the public API. The field is package-visible, so build()
            // checks it again.
            if (type == null) {
                throw new IllegalArgumentException("ChannelType cannot be null");
            }
            this.type = type;
            return this;
        }

        /**
         * Sets an optional Attributes for this channel.
         * @param attributes Attributes to associate with this channel.
         * @return The builder instance.
         */
        public ChannelBuilder withAttributes(Attributes attributes) {
            // Null is replaced by DEFAULT so that build() can call attributes.toString() without a
            // null check.
            if (attributes == null) {
                attributes = Attributes.DEFAULT;
            }

            this.attributes = attributes;
            return this;
        }

        /**
         * Creates a channel with your specifications.
         * @param listener Listener that passes in the channel.
         */
        public void build(CallbackListener<Channel> listener) {
            // type can be set to null directly from inside the package, bypassing withType.
            if (this.type == null) {
                throw new IllegalArgumentException("ChannelType cannot be null");
            }

            // Attributes are sent as their string form. The disposal state of backref is not
            // checked here, only when channelBuilder() was called.
            this.backref.nativeCreateChannel(this.friendlyName,
                    this.uniqueName,
                    this.attributes.toString(),
                    this.type.getValue(),
                    new CallbackListenerForwarder<>(listener));
        }
    }

    /**
     * Creates a builder for a new channel.
     *
     * @return The channel builder instance.
     */
    public ChannelBuilder channelBuilder() {
        // The builder keeps a reference to this instance and creates the channel through it later.
        checkDisposed("channelBuilder");
        return new ChannelBuilder(this);
    }

    /**
     * Gets a channel by sid or unique name.
     *
     * @param channelSidOrUniqueName Unique channel identifier.
     * @param listener               A callback listener that passes in the channel.
     */
    public void getChannel(String channelSidOrUniqueName, CallbackListener<Channel> listener) {
        checkDisposed("getChannel");

        nativeGetChannel(channelSidOrUniqueName, new CallbackListenerForwarder<>(listener));
    }

    /**
     * Retrieves a list of public channels.
     *
     * @param listener A callback listener that passes in a <code>Paginator</code> of
     *                 <code>ChannelDescriptor</code> instances.
     */
    public void getPublicChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
        checkDisposed("getPublicChannelsList");

        // An empty page token asks for the first page. The Paginator delivered to the listener
        // carries later pages.
        nativeGetPublicChannelsList("", new CallbackListenerForwarder<>(listener));
    }

    /**
     * Retrieves a list of user subscribed channels.
     *
     * @param listener A callback listener that passes in a <code>Paginator</code> of
     *                 <code>ChannelDescriptor</code> instances.
     */
    public void getUserChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
        checkDisposed("getUserChannelsList");

        // Same first-page request as for public channels, but for channels the user belongs to.
        nativeGetUserChannelsList("", new CallbackListenerForwarder<>(listener));
    }

    /**
     * Returns all subscribed channels.
     *
     * @return A list of subscribed channels.
     */
    public List<Channel> getSubscribedChannels() {
        // Returns synchronously from native code, with no disposal check.
        return nativeGetSubscribedChannels();
    }

    /**
     * Returns all subscribed channels, sorted by the criterion you specify.
     * <p>Allows sorting options for
     * {@link com.twilio.chat.Channels#getSubscribedChannelsSortedBy(Channels.SortCriterion, Channels.SortOrder)}
     * by <code>UNIQUE_NAME</code>, <code>FRIENDLY_NAME</code>, or <code>LAST_MESSAGE</code>.</p>
     *
     * @param criterion The criterion to set.
     * @param order     The order to sort by.
     * @return The list of sorted user channels.
     */
    public List<Channel> getSubscribedChannelsSortedBy(SortCriterion criterion, SortOrder order) {
        // The enums are passed to native code as objects, not through getValue().
        return nativeGetSubscribedChannelsSortedBy(criterion, order);
    }

    /**
     * Gets channel members by identity.
     *
     * @return A list of members with the given identity.
     */
    public List<Member> getMembersByIdentity(String identity) {
        return nativeGetMembersByIdentity(identity);
    }

    /**
     * Frees all the allocated native resources.
     */
    @Override
    public void dispose() {
        // The lock keeps concurrent dispose() calls from both reaching nativeDispose(). Only the
        // first call frees native memory.
        synchronized (this) {
            // On a repeated dispose() this only logs. The handle is cleared again, which is
            // harmless.
            checkDisposed("dispose");
            if (!isDisposed) {
                // Dispose native handle only once to avoid crashes
                nativeDispose();
            }

            nativeHandle = 0;
            isDisposed = true;
        }
    }

    /**
     * Reports misuse but never throws, so callers keep running after dispose().
     */
    private void checkDisposed(String method) {
        if (isDisposed) {
            logger.e("Attempt to use disposed object in Channels#" + method);
        }
    }

    private native void nativeCreateChannel(String friendlyName,
                                            String uniqueName,
                                            String attributes,
                                            int type,
                                            CallbackListener<Channel> listener);

    private native void nativeGetChannel(String channelSidOrUniqueName, CallbackListener<Channel> listener);

    private native void nativeGetPublicChannelsList(String pageToken, CallbackListener<Paginator<ChannelDescriptor>> listener);

    private native void nativeGetUserChannelsList(String pageToken, CallbackListener<Paginator<ChannelDescriptor>> listener);

    private native List<Channel> nativeGetSubscribedChannels();

    private native List<Channel> nativeGetSubscribedChannelsSortedBy(SortCriterion criterion, SortOrder order);

    private native List<Member> nativeGetMembersByIdentity(String identity);

    private native void nativeDispose();
}
