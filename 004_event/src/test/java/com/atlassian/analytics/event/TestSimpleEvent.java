/*
 * Converts a SimpleEvent to an EventMessage and back, expecting an equal event, the property still
 * present and the session carried into the message.
 */
package com.atlassian.analytics.event;

import com.atlassian.analytics.EventMessage;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TestSimpleEvent
{
    @Test
    public void convertsToAndFromEventMessage()
    {
        final SimpleEvent event = new SimpleEvent("name", "server", "product", "1.0", "user", "session",
                ImmutableMap.of("key", "value"));

        final EventMessage message = event.toEventMessage();
        final SimpleEvent back = new SimpleEvent(message);

        // back is a different object, so this passes only through SimpleEvent's equals.
        assertEquals(event, back);
        assertEquals("value", back.getProperties().get("key"));
        assertEquals("session", message.getSession());
    }
}
