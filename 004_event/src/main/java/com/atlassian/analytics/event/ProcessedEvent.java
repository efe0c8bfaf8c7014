/*
 * Builds events that carry only name, server, product, version, sen and properties. The private
 * constructor is reached only through Builder, and it passes null for subProduct, user, session,
 * sourceIP, atlPath, appAccess and requestCorrelationId and 0 for both times.
 */
package com.atlassian.analytics.event;

import java.util.Map;

/**
 * An event ready to be sent by a transport.
 */
public class ProcessedEvent extends AnalyticsEvent
{
    private ProcessedEvent(Builder b)
    {
        super(b.name, b.server, b.product, null, b.version, null, null, 0, 0, b.sen, null, null, null, null,
                b.properties);
    }

    /**
     * Setters return the builder for chaining; fields never set stay null, and each build call
     * makes a new event that shares the same properties map.
     */
    public static class Builder
    {
        private String name;
        private String server;
        private String product;
        private String version;
        private String sen;
        private Map<String, String> properties;

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder server(String server)
        {
            this.server = server;
            return this;
        }

        public Builder product(String product)
        {
            this.product = product;
            return this;
        }

        public Builder version(String version)
        {
            this.version = version;
            return this;
        }

        public Builder sen(String sen)
        {
            this.sen = sen;
            return this;
        }

        public Builder properties(Map<String, String> properties)
        {
            this.properties = properties;
            return this;
        }

        public ProcessedEvent build()
        {
            return new ProcessedEvent(this);
        }
    }
}
