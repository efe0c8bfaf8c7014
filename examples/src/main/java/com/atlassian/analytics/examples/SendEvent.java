/*
 * Builds one event from the arguments HOST PORT NAME KEY1=VALUE1 KEY2=VALUE2 and sends it through
 * all three transports in turn, closing each after its send.
 */
package com.atlassian.analytics.examples;

import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.analytics.event.transport.AnalyticsServiceEventTransport;
import com.atlassian.analytics.event.transport.EventTransport;
import com.atlassian.analytics.event.transport.LaasEventTransport;
import com.atlassian.analytics.event.transport.LoggingEventTransport;
import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;

/**
 * The event library's example: SendEvent HOST PORT NAME KEY1=VALUE1 KEY2=VALUE2
 */
public class SendEvent
{
    public static void main(String[] args) throws Exception
    {
        // Splitting with a limit of 2 keeps any later '=' in the value, so "a=b=c" gives key "a"
        // and value "b=c". An argument with no '=' has no second element, and reading first[1]
        // throws. Fewer than five arguments throw here, before anything is sent.
        final String[] first = args[3].split("=", 2);
        final String[] second = args[4].split("=", 2);
        final ProcessedEvent event = new ProcessedEvent.Builder()
                .name(args[2])
                .server(InetAddress.getLocalHost().getHostName())
                .product("example")
                .version("1.0")
                .properties(ImmutableMap.of(first[0], first[1], second[0], second[1]))
                .build();

        // ImmutableMap.of above rejects two equal keys, so both keys must differ.
        final EventTransport[] transports = {
                new AnalyticsServiceEventTransport(InetAddress.getByName(args[0]), Integer.parseInt(args[1])),
                new LoggingEventTransport(),
                new LaasEventTransport(() -> true)};
        // The transports run in array order. An exception from one send or close stops the later
        // transports, and leaves the one that threw unclosed.
        for (EventTransport transport : transports)
        {
            transport.send(event);
            transport.close();
        }
    }
}
