package com.atlassian.analytics.event.transport;

import com.atlassian.analytics.event.ProcessedEvent;

import java.io.IOException;

/**
 * Delivers processed events somewhere: a server, a log.
 */
public interface EventTransport
{
    void send(ProcessedEvent event) throws IOException;

    /**
     * Releases what the transport holds; most hold nothing.
     */
    default void close() throws IOException
    {
    }
}
