/*
 * Binds one DatagramSocket to a free local port at construction and reuses it for every send. Each
 * call serializes the message into a fresh byte array and sends it as one packet. Once shutdown
 * has closed the socket, further sends fail.
 */
package com.atlassian.analytics.event.transport;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.serialization.EventSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Sends event messages as single UDP datagrams, each an Avro container file, to any address.
 */
public class UDPSender
{
    private final EventSerializer serializer = new EventSerializer();
    private final DatagramSocket socket;

    public UDPSender() throws SocketException
    {
        this.socket = new DatagramSocket();
    }

    public void send(EventMessage message, InetAddress address, int port) throws IOException
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serializer.serialize(message, baos);
        final byte[] data = baos.toByteArray();
        // A serialized message larger than one datagram can carry makes send throw; it is not
        // split.
        socket.send(new DatagramPacket(data, data.length, address, port));
    }

    public void shutdown()
    {
        socket.close();
    }
}
