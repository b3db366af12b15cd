package com.twilio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {
    @Test
    public void commandTimeoutHasAFloor() {
        ChatClient.Properties.Builder builder = new ChatClient.Properties.Builder();
        assertThrows(IllegalArgumentException.class, () -> builder.setCommandTimeout(9999));
        assertEquals(10000, builder.setCommandTimeout(10000).createProperties().getCommandTimeout());
    }
}
