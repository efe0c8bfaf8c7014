/*
 * Contract every event sink meets: consume one event and report its status as strings.
 */
package com.atlassian.analytics.server.handler;

import com.atlassian.analytics.EventMessage;

import java.util.Map;

public interface SimpleEventHandler
{
    public void handle(EventMessage event);
    public Map<String,String> getStatus();
}
