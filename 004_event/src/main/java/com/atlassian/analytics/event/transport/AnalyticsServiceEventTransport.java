/*
 * Sends each event as one UDP datagram to a fixed address and port. The event is turned into an
 * EventMessage and written as a full Avro container file into memory, then its bytes become the
 * packet payload. No reply is read. The time spent on each send is logged at debug level, whether
 * the send succeeds or fails.
 */
package com.atlassian.analytics.event.transport;

import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.analytics.event.serialization.EventSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsServiceEventTransport implements EventTransport
{
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsServiceEventTransport.class);

    private final EventSerializer serializer;
    private DatagramSocket clientSocket;
    private InetAddress address;
    private int port;

    public AnalyticsServiceEventTransport(InetAddress address, int port) throws SocketException
    {
        this.serializer = new EventSerializer();
        // Unbound constructor, so the socket takes any free local port. One socket is reused for
        // every send until close.
        this.clientSocket = new DatagramSocket();

        this.address = address;
        this.port = port;
    }

    @Override
    public void send(ProcessedEvent event) throws IOException
    {
        // nanoTime is monotonic, so the elapsed time is not affected by clock changes. For
        // example, 2,500,000 ns divided by 1000 is logged as 2500 µs.
        final long start = System.nanoTime();
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            serializer.serialize(event.toEventMessage(), baos);

            final byte[] data = baos.toByteArray();
            final DatagramPacket packet = new DatagramPacket(data, data.length, address, port);

            clientSocket.send(packet);
        }
        finally
        {
            // Runs in finally, so the timing is logged even when serialization or the send throws.
            LOG.debug("Sending event message {} took {} µs", event.getName(), (System.nanoTime() - start) / 1000);
        }
    }

    @Override
    public void close() throws IOException
    {
        clientSocket.close();
    }
}
