/*
 * Writes each event as one JSON string at info level through Jackson. There is nothing to release
 * on close.
 */
package com.atlassian.analytics.event.transport;

import com.atlassian.analytics.event.ProcessedEvent;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingEventTransport implements EventTransport
{
    private static final Logger LOG = LoggerFactory.getLogger(LoggingEventTransport.class);

    /**
     * Created once and reused for every send rather than built per event.
     */
    private final ObjectMapper objectMapper;

    public LoggingEventTransport()
    {
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public void send(ProcessedEvent event) throws IOException
    {
        // Serialization errors from Jackson surface as IOException to the caller.
        LOG.info("{}", objectMapper.writeValueAsString(event));
    }

    @Override
    public void close()
    {
    }
}
