/*
 * Wraps a list of SimpleEventHandler so callers can loop over it with for-each. The list is kept
 * exactly as passed in, not copied.
 */
package com.atlassian.analytics.server.handler;

import java.util.Iterator;
import java.util.List;

public class EventHandlers implements Iterable<SimpleEventHandler>
{
    private final List<SimpleEventHandler> simpleEventHandlers;

    public EventHandlers(List<SimpleEventHandler> simpleEventHandlers)
    {
        this.simpleEventHandlers = simpleEventHandlers;
    }

    @Override
    public Iterator<SimpleEventHandler> iterator()
    {
        return simpleEventHandlers.iterator();
    }
}
