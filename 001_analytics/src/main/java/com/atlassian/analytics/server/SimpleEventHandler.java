package com.atlassian.analytics.server;

import com.atlassian.analytics.event.AnalyticsEvent;

import java.util.Map;

public interface SimpleEventHandler {
    /**
     * Called from the single processing thread, once per event, in handler-list order.
     */
    void handle(AnalyticsEvent event);

    /**
     * Returns the current status of a handler.
     *
     * @return Handler status.
     */
    public Map<String,String> getStatus();
}
