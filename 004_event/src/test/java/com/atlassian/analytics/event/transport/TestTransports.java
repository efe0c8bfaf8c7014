/*
 * Sends one fixed ProcessedEvent through each transport and checks what comes out. For the
 * analytics service transport, a loopback UDP socket receives the datagram and the test
 * deserializes it. For the logging and LaaS transports, an appender on the log4j root logger
 * captures the lines. The appender is added before each test and removed after it, so each test
 * sees only its own lines. The LaaS tests also check the MDC values present while the line was
 * logged, and that the thread's MDC no longer holds them afterwards.
 */
package com.atlassian.analytics.event.transport;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.analytics.event.serialization.EventDeserializer;
import com.atlassian.json.marshal.Jsonable;
import com.google.common.collect.ImmutableMap;

import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TestTransports
{
    private final ProcessedEvent event = new ProcessedEvent.Builder().name("message").server("example.com")
            .product("jira").version("3.5.3").sen("SEN-500")
            .properties(ImmutableMap.of("foo", "foo-value", "bar", "bar-value")).build();

    /** Keeps each log line with the MDC it was written under. */
    private final List<LoggingEvent> logged = new ArrayList<LoggingEvent>();
    /**
     * The tests read only rendered messages and MDC values, so the appender needs no layout.
     */
    private final AppenderSkeleton appender = new AppenderSkeleton()
    {
        @Override
        protected void append(LoggingEvent e)
        {
            // Copying the MDC into the event makes getMDC return the values present at logging
            // time. Without the copy, getMDC would read the live MDC, which the LaaS transport has
            // already cleared.
            e.getMDCCopy();
            logged.add(e);
        }

        public void close()
        {
        }

        public boolean requiresLayout()
        {
            return false;
        }
    };

    @Before
    public void addAppender()
    {
        // Attaching to the root logger lets lines from the transports' own loggers reach the
        // appender through log4j additivity.
        Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void removeAppender()
    {
        // Without this, appenders from earlier tests would stay on the root logger and keep
        // collecting lines.
        Logger.getRootLogger().removeAppender(appender);
    }

    @Test
    public void analyticsServiceTransportSendsDatagram() throws Exception
    {
        // Port 0 lets the system pick a free port, which is then passed to the transport.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            // If no datagram arrives, receive fails after five seconds instead of hanging the
            // build.
            server.setSoTimeout(5000);
            final EventTransport transport = new AnalyticsServiceEventTransport(InetAddress.getLoopbackAddress(), server.getLocalPort());
            transport.send(event);
            // The datagram is read only after close, so the test relies on it having been sent by
            // then.
            transport.close();

            // 65536 bytes covers the largest UDP payload, so the packet cannot be truncated.
            final DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            server.receive(packet);
            // getData returns the whole buffer, trailing zeros included, so the deserializer must
            // stop at the end of the record.
            final EventMessage message = new EventDeserializer().deserialize(packet.getData());
            assertEquals(event.toEventMessage(), message);
        }
    }

    @Test
    public void loggingTransportLogsEventAsJson() throws Exception
    {
        new LoggingEventTransport().send(event);

        assertEquals(1, logged.size());
        assertThat(logged.get(0).getRenderedMessage(), containsString("\"name\":\"message\""));
        assertThat(logged.get(0).getRenderedMessage(), containsString("\"foo\":\"foo-value\""));
    }

    @Test
    public void laasTransportPutsEventInMdcWhileLogging() throws Exception
    {
        new LaasEventTransport(() -> true).send(event);

        assertEquals(1, logged.size());
        final LoggingEvent line = logged.get(0);
        assertEquals("Analytics event", line.getRenderedMessage());
        // The "analytics" MDC flag must be present while the line is logged.
        assertEquals(true, line.getMDC("analytics"));
        final StringWriter json = new StringWriter();
        ((Jsonable) line.getMDC("event")).write(json);
        assertThat(json.toString(), containsString("\"sen\":\"SEN-500\""));
        assertThat(json.toString(), containsString("\"bar\":\"bar-value\""));
        // After send returns, both MDC keys must be gone from the current thread.
        assertNull(org.apache.log4j.MDC.get("analytics"));
        assertNull(org.apache.log4j.MDC.get("event"));
    }

    @Test
    public void laasTransportLogsNothingWhenDisabled() throws Exception
    {
        new LaasEventTransport(() -> false).send(event);

        // When the supplier gives false, nothing at all may be logged.
        assertTrue(logged.isEmpty());
    }
}
