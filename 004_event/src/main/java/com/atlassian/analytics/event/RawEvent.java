/*
 * Turns a received Avro EventMessage, whose text fields are CharSequences, into String fields,
 * keeping nulls as null and copying the two times unchanged.
 */
package com.atlassian.analytics.event;

import com.atlassian.analytics.EventMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * An event as it was received, read from its Avro message.
 */
public class RawEvent extends AnalyticsEvent
{
    public RawEvent(EventMessage message)
    {
        super(string(message.getName()), string(message.getServer()), string(message.getProduct()),
                string(message.getSubProduct()), string(message.getVersion()), string(message.getUser()),
                string(message.getSession()), message.getClientTime(), message.getReceivedTime(),
                string(message.getSen()), string(message.getSourceIP()), string(message.getAtlPath()),
                string(message.getAppAccess()), string(message.getRequestCorrelationId()),
                properties(message.getProperties()));
    }

    /**
     * Null gives null rather than an empty map. Keys that are different CharSequence objects with
     * the same text collapse into one entry, and the last one iterated wins.
     */
    private static Map<String, String> properties(Map<CharSequence, CharSequence> properties)
    {
        if (properties == null)
        {
            return null;
        }
        final Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<CharSequence, CharSequence> e : properties.entrySet())
        {
            result.put(string(e.getKey()), string(e.getValue()));
        }
        return result;
    }

    /**
     * toString turns any CharSequence, such as Avro's Utf8, into a String.
     */
    private static String string(CharSequence s)
    {
        return s == null ? null : s.toString();
    }
}
