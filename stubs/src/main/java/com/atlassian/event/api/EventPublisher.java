/*
 * Stand-in for the host's event publisher (not served): publish calls, on the caller's thread,
 * every registered listener's @EventListener methods whose one parameter takes the event.
 */
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisher
{
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void register(Object listener)
    {
        listeners.add(listener);
    }

    public void unregister(Object listener)
    {
        listeners.remove(listener);
    }

    public void publish(Object event)
    {
        for (Object listener : listeners)
        {
            for (Method method : listener.getClass().getMethods())
            {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        method.invoke(listener, event);
                    }
                    catch (IllegalAccessException | InvocationTargetException e)
                    {
                        // A failing listener here aborts publish and skips later listeners, unlike
                        // the Atlassian event library, which logs listener exceptions and
                        // continues.
                        throw new IllegalStateException("Listener " + listener + " failed on " + event, e);
                    }
                }
            }
        }
    }
}
