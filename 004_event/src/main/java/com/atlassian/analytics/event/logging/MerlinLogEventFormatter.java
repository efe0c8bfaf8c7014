/*
 * Writes fifteen pipe-separated fields in a fixed order, beginning with the format version;
 * requestCorrelationId has no place in the line. Null text fields come out as the word null
 * through String.join, and the properties map is written as JSON by Jackson, whose IOException
 * propagates to the caller.
 */
package com.atlassian.analytics.event.logging;

import com.atlassian.analytics.event.AnalyticsEvent;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Formats an event as one Merlin log line, version 1.6:
 * 1.6|receivedTime|server|product|version|user|session|name|properties|clientTime|sen|sourceIP|subProduct|appAccess|atlPath
 */
public class MerlinLogEventFormatter
{
    private static final String VERSION = "1.6";
    /**
     * In UTC, so 1426137885679 ms prints as 2015-03-12 05:24:45,679 on any host.
     */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS").withZone(ZoneOffset.UTC);

    /**
     * One mapper per formatter, reused on each call.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public String formatEvent(AnalyticsEvent event) throws IOException
    {
        return String.join("|", VERSION,
                TIME_FORMAT.format(Instant.ofEpochMilli(event.getReceivedTime())),
                event.getServer(),
                event.getProduct(),
                event.getVersion(),
                event.getUser(),
                event.getSession(),
                event.getName(),
                objectMapper.writeValueAsString(event.getProperties()),
                String.valueOf(event.getClientTime()),
                event.getSen(),
                event.getSourceIP(),
                event.getSubProduct(),
                event.getAppAccess(),
                event.getAtlPath());
    }
}
