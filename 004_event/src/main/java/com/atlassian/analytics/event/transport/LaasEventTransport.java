/*
 * Emits analytics events as log records instead of sending them over the network. On each send, a
 * supplier is checked. If it returns true, the event is flattened into a map, and that map is
 * attached to log4j's thread-local MDC as a lazily written JSON value under "event", next to an
 * "analytics" marker. A single info line is then logged on a logger whose name ends in
 * ".privacy-safe", so an appender can pick up the event from the MDC. Both MDC keys are removed
 * afterwards.
 */
package com.atlassian.analytics.event.transport;

import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.json.marshal.Jsonable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.MDC;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaasEventTransport implements EventTransport  {

    private final Logger safeLog = LoggerFactory.getLogger(LaasEventTransport.class.getName() + ".privacy-safe");

    private static final String EVENT_TYPE_PROPERTY = "analytics";
    private static final String EVENT_PROPERTY = "event";

    private final Supplier<Boolean> isLaasAnalyticsEnabled;

    public LaasEventTransport(Supplier<Boolean> isLaasAnalyticsEnabled) {
        // Events only appear as info records, so if info is off for this logger every event is
        // silently dropped. The warning is raised once, at construction.
        if (!safeLog.isInfoEnabled()) {
            safeLog.error("Analytics events will be lost as info log level is not enabled for logger:{}",
                    LaasEventTransport.class.getName()
            );
        }

        this.isLaasAnalyticsEnabled = isLaasAnalyticsEnabled;
    }

    @Override
    public void send(ProcessedEvent event) throws IOException {
        // The supplier is read on every call, so the feature can be switched at runtime without
        // rebuilding the transport.
        if (isLaasAnalyticsEnabled.get()) {
            final Map<String, Object> eventMap = transformEvent(event);
            MDC.put(EVENT_TYPE_PROPERTY, true);
            // The lambda delays JSON writing until whoever renders the MDC calls it. A new
            // ObjectMapper is created each time it runs.
            MDC.put(EVENT_PROPERTY, (Jsonable) writer -> new ObjectMapper().writeValue(writer, eventMap));
            try {
                safeLog.info("Analytics event");
            } finally {
                // Removal in finally keeps these thread-local keys from sticking to later,
                // unrelated log lines from the same thread.
                MDC.remove(EVENT_TYPE_PROPERTY);
                MDC.remove(EVENT_PROPERTY);
            }
        }
    }

    /**
     * HashMap accepts null values, so missing fields stay as null entries. Key order is not fixed,
     * and properties is nested as given.
     */
    private Map<String, Object> transformEvent(ProcessedEvent event) {
        final Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("name", event.getName());
        eventMap.put("server", event.getServer());
        eventMap.put("product", event.getProduct());
        eventMap.put("subProduct", event.getSubProduct());
        eventMap.put("version", event.getVersion());
        eventMap.put("user", event.getUser());
        eventMap.put("session", event.getSession());
        eventMap.put("clientTime", event.getClientTime());
        eventMap.put("receivedTime", event.getReceivedTime());
        eventMap.put("sen", event.getSen());
        eventMap.put("sourceIp", event.getSourceIP());
        eventMap.put("atlPath", event.getAtlPath());
        eventMap.put("appAccess", event.getAppAccess());
        eventMap.put("requestCorrelationId", event.getRequestCorrelationId());
        eventMap.put("properties", event.getProperties());

        return eventMap;
    }
}
