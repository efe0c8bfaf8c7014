package com.atlassian.analytics.metrics;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.handler.SimpleEventHandler;

import java.util.Map;

/**
 * Sends each event to OpenTSDB's telnet-style port as one data point tagged with its product and
 * name.
 */
public class OpenTsdbEventHandler implements SimpleEventHandler
{
    private final LineSender sender;

    public OpenTsdbEventHandler(String host, int port)
    {
        this.sender = new LineSender(host, port);
    }

    @Override
    public void handle(EventMessage event)
    {
        sender.send("put analytics.event " + System.currentTimeMillis() / 1000 + " 1 product=" + tagValue(event.getProduct())
                + " name=" + tagValue(event.getName()) + "\n");
    }

    /**
     * OpenTSDB takes only letters, digits and - _ . / in tag values.
     */
    private static String tagValue(CharSequence value)
    {
        return String.valueOf(value).replaceAll("[^\\p{L}0-9\\-_./]", "_");
    }

    @Override
    public Map<String, String> getStatus()
    {
        return sender.getStatus();
    }

    @Override
    public String toString()
    {
        return "OpenTsdbEventHandler(" + sender + ")";
    }
}
