/*
 * Writes each event as one formatted line to the "merlin" logger and reports the latest formatting
 * failure as its status. The status starts as "OK", and after an IOException it holds that event
 * and error message. Later successes never reset it to "OK". Other exceptions reach the caller,
 * where the processing thread logs them.
 */
package com.atlassian.analytics.server;

import com.atlassian.analytics.event.AnalyticsEvent;
import com.atlassian.analytics.event.logging.MerlinLogEventFormatter;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes formatted events to the "merlin" logger.
 */
public class MerlinEventHandler implements SimpleEventHandler {

    private static final Logger log = LoggerFactory.getLogger(MerlinEventHandler.class);
    private static final Logger merlinLog = LoggerFactory.getLogger("merlin");

    /**
     * Atomic so that a status written by handle is visible when getStatus is read from another
     * thread.
     */
    private final AtomicReference<String> lastStatus = new AtomicReference<String>("OK");

    @Override
    public void handle(AnalyticsEvent event) {
        try {
            merlinLog.info(new MerlinLogEventFormatter().formatEvent(event));
        } catch (IOException e) {
            log.error("Failure handling event: " + event, e);
            lastStatus.set("Failure handling event: " + event + ", " + e.getMessage());
        }
    }

    @Override
    public Map<String, String> getStatus() {
        // Single-entry map keyed "status", for example {status=OK} before any failure.
        return ImmutableMap.of("status", lastStatus.get());
    }

    @Override
    public String toString() {
        // This name appears in the processing thread's error message when handle throws.
        return "MerlinEventHandler";
    }
}
