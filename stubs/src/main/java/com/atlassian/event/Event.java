/*
 * Stand-in for the host's event base class (not served): an EventObject, so every event has the
 * "class" and "source" bean properties.
 */
package com.atlassian.event;

import java.util.EventObject;

public class Event extends EventObject
{
    public Event(Object source)
    {
        super(source);
    }
}
