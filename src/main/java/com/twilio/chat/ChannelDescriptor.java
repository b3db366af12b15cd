package com.twilio.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.twilio.chat.internal.DateUtils;
import com.twilio.messaging.internal.Logger;

import java.util.Date;

import org.json.JSONException;

/**
 * Immutable snapshot of one channel's fields. Getting the live Channel takes a separate
 * asynchronous lookup through the owning Channels.
 */
public final class ChannelDescriptor {
    private static final Logger logger = Logger.getLogger(ChannelDescriptor.class);

    private final Channels channels;

    private final String sid;
    private final String friendlyName;
    private final Attributes attributes;
    private final String uniqueName;
    private final Date dateUpdated;
    private final Date dateCreated;
    private final String createdBy;
    private final long membersCount;
    private final long messagesCount;
    private final Long unconsumedMessagesCount;
    private final Channel.ChannelStatus status;

    /**
     * Attributes arrive as a JSON string and dates as ISO 8601 strings. Both are parsed once here,
     * so the getters hand back parsed values without further work.
     */
    private ChannelDescriptor(Channels channels,
                              String sid,
                              String friendlyName,
                              String attributes,
                              String uniqueName,
                              String dateUpdated,
                              String dateCreated,
                              String createdBy,
                              long membersCount,
                              long messagesCount,
                              Long unconsumedMessagesCount,
                              Channel.ChannelStatus status) {

        this.channels = channels;
        this.sid = sid;
        this.friendlyName = friendlyName;
        // A malformed attributes string does not fail construction. parseAttributes falls back to
        // Attributes.DEFAULT.
        this.attributes = parseAttributes(attributes);
        this.uniqueName = uniqueName;
        this.dateUpdated = DateUtils.parseIso8601DateTime(dateUpdated);
        this.dateCreated = DateUtils.parseIso8601DateTime(dateCreated);
        this.createdBy = createdBy;
        this.membersCount = membersCount;
        this.messagesCount = messagesCount;
        this.unconsumedMessagesCount = unconsumedMessagesCount;
        this.status = status;
    }

    /**
     * Only JSONException is caught. It is logged and replaced by Attributes.DEFAULT, so a bad
     * payload never reaches callers as an exception.
     */
    private static Attributes parseAttributes(String attributes) {
        try {
            return Attributes.parse(attributes);
        } catch (JSONException e) {
            logger.e("Unable to parse ChannelDescriptor attributes", e);
            return Attributes.DEFAULT;
        }
    }

    /**
     * Gets channel instance
     */
    public void getChannel(CallbackListener<Channel> listener) {
        // Looks the channel up by sid through the Channels instance given at construction. The
        // result comes back through the listener, not as a return value.
        channels.getChannel(getSid(), listener);
    }

    /**
     * Gets the given channel sid.
     *
     * @return The channel sid
     */
    public String getSid() {
        return sid;
    }

    /**
     * Gets the given channel friendly name.
     *
     * @return The channel friendly name
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Gets the given channel attributes.
     *
     * @return The channel attributes
     */
    @NonNull
    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * Gets the given channel unique name.
     *
     * @return The channel unique name
     */
    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * Gets the given channel date last updated.
     *
     * @return The channel date last updated
     */
    public Date getDateUpdated() {
        return dateUpdated;
    }

    /**
     * Gets the given channel date created.
     *
     * @return The channel date created
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Gets the given channel created by whom.
     *
     * @return The channel created by
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Gets the number of members in a channel.
     *
     * @return The number of members in a channel
     */
    public long getMembersCount() {
        return membersCount;
    }

    /**
     * Gets the number of messages in a channel.
     *
     * @return The number of messages in a channel
     */
    public long getMessagesCount() {
        return messagesCount;
    }

    /**
     * Gets the number of unconsumed messages for this user in the channel.
     *
     * @return The number of unconsumed messages for this user in the channel
     */

    @Nullable
    public Long getUnconsumedMessagesCount() {
        return unconsumedMessagesCount;
    }

    /**
     *  Gets the channel status.
     *
     *  @return The channel status
     */
    public Channel.ChannelStatus getStatus() {
        return status;
    }
}
