/*
 * Checks that an event passed to EventSender arrives over UDP and deserializes back into matching
 * fields. Each test picks a random port, builds a sender for it and starts a StubServer listening
 * on it. tearDown then closes that server. testSend sends one event, waits up to one second for a
 * packet on the server's queue, and compares its fields with the original.
 */
package com.atlassian.analytics.client;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.analytics.event.serialization.EventDeserializer;
import com.google.common.collect.ImmutableMap;

import java.net.DatagramPacket;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestEventSender {

    private EventSender sender;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // nextInt(10000) yields 0 to 9999, so the port falls in 10000 to 19999; if it is already
        // bound, start throws a RuntimeException.
        int port = new Random().nextInt(10000) + 10000;

        sender = new EventSender(null, port);
        server = new StubServer(port);
        // start binds the socket before returning, so a datagram sent afterwards is held for the
        // receive loop rather than dropped.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void testSend() throws Exception {
        ProcessedEvent event = createAnalyticsEvent();

        sender.send(event);

        // verify server received a packet
        DatagramPacket packet = server.getQueue().poll(1, TimeUnit.SECONDS);
        // poll returns null after the one-second timeout, so a lost packet fails here.
        Assert.assertNotNull("should have received packet", packet);

        // verify packet is correctly structured
        EventDeserializer eventDeserializer = new EventDeserializer();
        EventMessage message = eventDeserializer.deserialize(packet.getData());
        assertMessageEquals(event, message);
    }

    private static ProcessedEvent createAnalyticsEvent() {
        return new ProcessedEvent.Builder()
                .name("message")
                .server("example.com")
                .product("Unknown Product")
                .version("3.5.3")
                .sen("SEN-500")
                .properties(ImmutableMap.of("foo", "foo-value", "bar", "bar-value"))
                .build();
    }

    /**
     * Compares the six fields the builder set, so any field lost or altered in serialization fails
     * its own assertion.
     */
    private static void assertMessageEquals(ProcessedEvent expected, EventMessage actual) {
        Assert.assertEquals(expected.getName(), actual.getName());
        Assert.assertEquals(expected.getProduct(), actual.getProduct());
        Assert.assertEquals(expected.getVersion(), actual.getVersion());
        Assert.assertEquals(expected.getServer(), actual.getServer());
        Assert.assertEquals(expected.getSen(), actual.getSen());
        Assert.assertEquals(expected.getProperties(), actual.getProperties());
    }
}
