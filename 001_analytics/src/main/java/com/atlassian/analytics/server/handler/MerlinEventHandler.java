/*
 * Writes each event as a line on the logger named Merlin, formatted by MerlinLogEventFormatter,
 * and reports the latest formatting failure as its status.
 */
package com.atlassian.analytics.server.handler;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.RawEvent;
import com.atlassian.analytics.event.logging.MerlinLogEventFormatter;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MerlinEventHandler implements SimpleEventHandler
{
    private static final Logger log = LoggerFactory.getLogger(MerlinEventHandler.class);

    private static final Logger merlinLog = LoggerFactory.getLogger("Merlin");

    /**
     * Starts as OK and then holds the message of the latest IOException; a later successful event
     * does not reset it.
     */
    private final AtomicReference<String> lastStatus = new AtomicReference<String>("OK");
    private final MerlinLogEventFormatter merlinLogEventFormatter = new MerlinLogEventFormatter();

    @Override
    public void handle(EventMessage event)
    {
        try {
            // Wraps the message in a RawEvent before formatting; only IOException is caught.
            merlinLog.info(merlinLogEventFormatter.formatEvent(new RawEvent(event)));
        }
        catch (IOException e) {
            log.error("Failure handling event: " + event, e);
            lastStatus.set("Failure handling event: " + event + ", " + e.getMessage());
        }
    }

    public Map<String, String> getStatus() {
        return ImmutableMap.of("status", lastStatus.get());
    }

    public String toString() {
        return "MerlinEventHandler";
    }

}
