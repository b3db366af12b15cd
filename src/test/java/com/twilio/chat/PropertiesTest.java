/*
 * Checks ChatClient.Properties: the builder's floor on the command timeout, and that the region
 * and builder system properties reach the client Chat.create builds, seen through a channel lookup
 * and the saved push endpoint.
 */
package com.twilio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {
    @Test
    public void commandTimeoutHasAFloor() {
        ChatClient.Properties.Builder builder = new ChatClient.Properties.Builder();
        // 9999 throws; 10000, the smallest accepted value, reads back unchanged from
        // getCommandTimeout.
        assertThrows(IllegalArgumentException.class, () -> builder.setCommandTimeout(9999));
        assertEquals(10000, builder.setCommandTimeout(10000).createProperties().getCommandTimeout());
    }

    @Test
    public void regionAndSystemPropertiesReachTheCore() {
        String service = Chat.newService();
        Chat.channel(Chat.client("alice", service), "room", Channel.ChannelType.PUBLIC);
        ChatClient.Properties.Builder builder = new ChatClient.Properties.Builder().setRegion("ie1");
        ChatClient.Properties properties = builder.createProperties();
        // Set after createProperties, yet the endpoint check below still expects "demo" to appear.
        builder._sysPropSet("app", "demo");
        ChatClient elsewhere = Chat.create(Chat.token("alice", service, 3600), properties).get();
        Chat.Got<Channel> missing = new Chat.Got<>();
        elsewhere.getChannels().getChannel("room", missing);
        // The room alice made is not found from a client whose properties name region ie1, so the
        // region chooses which service the client reaches.
        assertEquals(404, missing.error().getCode());

        elsewhere.registerFCMToken(new ChatClient.FCMToken("tok"), new Chat.Status());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("demo/tok", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getString("fcm.endpoint", null));
    }
}
