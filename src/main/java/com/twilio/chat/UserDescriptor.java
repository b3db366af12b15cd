package com.twilio.chat;

import androidx.annotation.NonNull;

import com.twilio.messaging.internal.Logger;

import org.json.JSONException;

/**
 * Contains user descriptor data and all needed user api.
 */
public final class UserDescriptor {
    private static final Logger logger = Logger.getLogger(UserDescriptor.class);
    private final Users users;
    private final String friendlyName;
    private final boolean online;
    private final boolean notifiable;
    private final String identity;
    /**
     * Not final because it is assigned in both the try and the catch, which Java does not allow
     * for a final field.
     */
    private Attributes attributes;

    /**
     * All values are captured once here. The getters return this snapshot without calling native
     * code.
     */
    private UserDescriptor(Users users,
                           String friendlyName,
                           String attributes,
                           String identity,
                           boolean isOnline,
                           boolean isNotifiable) {
        this.users = users;
        this.friendlyName = friendlyName;
        // A malformed attributes string does not make construction fail. It is logged and replaced
        // with Attributes.DEFAULT.
        try {
            this.attributes = Attributes.parse(attributes);
        } catch (JSONException e) {
            logger.e("Unable to parse UserDescriptor attributes", e);
            this.attributes = Attributes.DEFAULT;
        }
        this.identity = identity;
        this.online = isOnline;
        this.notifiable = isNotifiable;
    }

    /**
     * Returns users friendly name
     *
     * @return user's friendly name
     */
    public String getFriendlyName() {
        return this.friendlyName;
    }

    /**
     * Returns the user's attributes
     *
     * @return the user's attributes
     */
    @NonNull
    public Attributes getAttributes() {
        return this.attributes;
    }

    /**
     * Returns the user's identity.
     *
     * @return the users identity
     */
    public String getIdentity() {
        return this.identity;
    }

    /**
     * Returns whether or not the user is online.
     *
     * @return true if user is online, false otherwise
     */
    public boolean isOnline() {
        return this.online;
    }

    /**
     * Returns whether the user is notifiable.
     *
     * @return true if user is notifiable, false otherwise
     */
    public boolean isNotifiable() {
        return this.notifiable;
    }

    /**
     * Gets and subscribes to the {@link User} with this descriptor's identity.
     *
     * @param listener {@link CallbackListener} on the user
     */
    public void subscribe(CallbackListener<User> listener) {
        // Delegates to the Users object this descriptor was built with. If that object is
        // disposed, the call only logs and still proceeds.
        users.getAndSubscribeUser(this.identity, listener);
    }
}
