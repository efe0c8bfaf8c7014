/*
 * Rewrites browser-originated events into ordinary events and passes every other event through
 * unchanged.
 */
package com.atlassian.analytics.server;

import com.atlassian.analytics.event.SimpleEvent;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class EventPreprocessor {

    /**
     * Unwraps "browser" events: the name is taken from the "name" property and only
     * "properties."-prefixed entries are kept, with the prefix stripped.
     */
    public SimpleEvent preprocess(SimpleEvent event) {
        // The constant comes first so a null event name simply fails the test.
        if ("browser".equals(event.getName())) {
            Map<String,String> properties = event.getProperties();
            ImmutableMap.Builder<String, String> newProperties = ImmutableMap.builder();
            for (String key : properties.keySet()) {
                if (key.startsWith("properties.")) {
                    // For example "properties.page"="home" becomes "page"="home"; the "name" entry
                    // and other unprefixed keys are dropped. Stripping one fixed prefix keeps keys
                    // distinct, so the builder sees no duplicates.
                    newProperties.put(key.substring("properties.".length()), properties.get(key));
                }
            }
            // All other fields are carried over; the name is null if the browser event had no
            // "name" property.
            return new SimpleEvent(
                properties.get("name"), event.getServer(), event.getProduct(), event.getSubProduct(),
                event.getVersion(), event.getUser(), event.getSession(), event.getServerTime(),
                event.getSen(), event.getSourceIP(), newProperties.build()
            );
        }
        return event;
    }
}
