package com.atlassian.analytics.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Simulates the remote UDP event receiver and provides the received {@link DatagramPacket}s.
 */
class StubServer implements Runnable {

    private final BlockingQueue<DatagramPacket> queue = new LinkedBlockingQueue<DatagramPacket>(1000);
    private DatagramSocket socket;
    private ExecutorService service;
    private final int port;

    /**
     * Construct a new stub server to receive datagram packets.
     *
     * @param port the port on which to listen for messages
     */
    StubServer(int port) throws SocketException {
        this.port = port;
    }

    public void start() {
        try {
            // Binding here rather than in the constructor means a port clash surfaces from start.
            this.socket = new DatagramSocket(port);
        } catch (SocketException e) {
            throw new RuntimeException("Failed to start stub server: " + e.getMessage(), e);
        }
        service = Executors.newSingleThreadExecutor();
        service.submit(this);
    }

    public void shutdown() {
        // Interrupting alone cannot wake a thread blocked in receive; closing the socket makes
        // receive throw and ends run.
        service.shutdownNow();
        socket.close();
        socket = null;
    }

    /**
     * Return a blocking queue to {@link DatagramPacket}s received on this server.
     */
    public BlockingQueue<DatagramPacket> getQueue() {
        return queue;
    }

    public void run() {
        try {
            while (true) {
                // A fresh 65536-byte buffer per packet, since queued packets keep their own
                // arrays; 65536 covers the largest UDP payload.
                byte[] buffer = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // offer fails rather than blocks once 1000 packets wait, so a consumer that never
                // drains surfaces as an error instead of a hung receiver thread.
                if (!queue.offer(packet)) {
                    throw new RuntimeException("Stub server queue is full. Is your code processing them?");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
