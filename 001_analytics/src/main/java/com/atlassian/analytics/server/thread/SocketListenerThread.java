/*
 * Loops on its own thread, blocking on a UDP socket bound at construction, turning each datagram
 * into an EventMessage, stamping the arrival time in milliseconds and offering the event to the
 * shared queue. A failed receive is logged and the loop tries again; a datagram that does not
 * deserialize is logged with its sender address and skipped. The loop ends only when the socket is
 * closed.
 */
package com.atlassian.analytics.server.thread;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.serialization.EventDeserializer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives events as UDP datagrams, stamps each with its arrival time and offers it to the queue.
 */
public final class SocketListenerThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(SocketListenerThread.class);

    private final DatagramSocket socket;
    private final BlockingEventQueue queue;
    private final EventDeserializer deserializer = new EventDeserializer();

    public SocketListenerThread(int port, BlockingEventQueue queue) throws SocketException {
        super("analytics-socket-listener");
        this.socket = new DatagramSocket(port);
        this.queue = queue;
        log.info("Listening for UDP events on port {}", port);
    }

    @Override
    public void run() {
        // 65536 bytes is at least the largest UDP payload, so no datagram is cut short; the one
        // buffer is reused for every packet.
        final byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            // A fresh packet each time resets its length to the whole buffer, since receive
            // shrinks the length to the last datagram's size.
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                log.error("Failed to receive a datagram", e);
                // If the socket has been closed, the while check then ends the loop.
                continue;
            }
            try {
                final EventMessage event = deserializer.deserialize(packet.getData());
                event.setReceivedTime(System.currentTimeMillis());
                queue.offer(event);
            } catch (IOException | RuntimeException e) {
                log.warn("Skipping a datagram from {} that is not an event", packet.getAddress(), e);
            }
        }
    }
}
