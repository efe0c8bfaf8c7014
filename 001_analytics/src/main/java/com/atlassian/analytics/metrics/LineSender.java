/*
 * Holds at most one open socket and writer to host:port, created on the first send after
 * construction or after a failure. send and getStatus are synchronized, so lines from concurrent
 * callers are written whole and getStatus reports the outcome of the latest send. On an
 * IOException the error goes to the log and into status, and close drops the socket so the next
 * send reconnects; the lines that failed are not sent again.
 */
package com.atlassian.analytics.metrics;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes text lines to a metrics server's plain TCP port. A lost connection is logged, shows in the
 * status, and is opened again on the next send.
 */
class LineSender
{
    private static final Logger log = LoggerFactory.getLogger(LineSender.class);

    private final String host;
    private final int port;
    private Socket socket;
    private Writer writer;
    private String status = "OK";

    LineSender(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    synchronized void send(String lines)
    {
        try
        {
            if (socket == null)
            {
                socket = new Socket(host, port);
                // A UTF-8 writer on the socket; the flush after each write pushes the lines out at
                // once rather than when a buffer fills.
                writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            }
            writer.write(lines);
            writer.flush();
            status = "OK";
        }
        catch (IOException e)
        {
            log.error("Failed to send metrics to {}:{}", host, port, e);
            status = "Failed to send metrics to " + host + ":" + port + ", " + e.getMessage();
            close();
        }
    }

    private void close()
    {
        try
        {
            if (socket != null)
            {
                // Closing the socket also closes its stream; writer stays set but is replaced when
                // send opens a new socket.
                socket.close();
            }
        }
        catch (IOException e)
        {
            log.debug("Failed to close the metrics connection", e);
        }
        socket = null;
    }

    synchronized Map<String, String> getStatus()
    {
        return ImmutableMap.of("status", status);
    }

    @Override
    public String toString()
    {
        return host + ":" + port;
    }
}
