/*
 * Holds the fifteen event fields that subclasses pass through the protected constructor, exposes
 * them through getters, and converts them back into an Avro EventMessage. RawEvent fills every
 * field from a received message, while ProcessedEvent sets six and leaves the rest null or 0.
 * Nothing is checked or copied on the way in, so nulls pass straight through to the getters and to
 * the message builder.
 */
package com.atlassian.analytics.event;

import com.atlassian.analytics.EventMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event with plain String fields, as the transports and the log formatter read it.
 */
public abstract class AnalyticsEvent
{
    private final String name;
    private final String server;
    private final String product;
    private final String subProduct;
    private final String version;
    private final String user;
    private final String session;
    private final long clientTime;
    /**
     * Both times are 0 when unset, as in ProcessedEvent; the log formatter reads receivedTime as
     * epoch milliseconds.
     */
    private final long receivedTime;
    private final String sen;
    private final String sourceIP;
    private final String atlPath;
    private final String appAccess;
    private final String requestCorrelationId;
    /**
     * Kept as the caller's map, not a copy, so later changes to that map show through
     * getProperties.
     */
    private final Map<String, String> properties;

    /**
     * Arguments are positional in field order; ProcessedEvent relies on that order to leave its
     * unused fields null.
     */
    protected AnalyticsEvent(String name, String server, String product, String subProduct, String version,
                             String user, String session, long clientTime, long receivedTime, String sen,
                             String sourceIP, String atlPath, String appAccess, String requestCorrelationId,
                             Map<String, String> properties)
    {
        this.name = name;
        this.server = server;
        this.product = product;
        this.subProduct = subProduct;
        this.version = version;
        this.user = user;
        this.session = session;
        this.clientTime = clientTime;
        this.receivedTime = receivedTime;
        this.sen = sen;
        this.sourceIP = sourceIP;
        this.atlPath = atlPath;
        this.appAccess = appAccess;
        this.requestCorrelationId = requestCorrelationId;
        this.properties = properties;
    }

    public String getName()
    {
        return name;
    }

    public String getServer()
    {
        return server;
    }

    public String getProduct()
    {
        return product;
    }

    public String getSubProduct()
    {
        return subProduct;
    }

    public String getVersion()
    {
        return version;
    }

    public String getUser()
    {
        return user;
    }

    public String getSession()
    {
        return session;
    }

    public long getClientTime()
    {
        return clientTime;
    }

    public long getReceivedTime()
    {
        return receivedTime;
    }

    public String getSen()
    {
        return sen;
    }

    public String getSourceIP()
    {
        return sourceIP;
    }

    public String getAtlPath()
    {
        return atlPath;
    }

    public String getAppAccess()
    {
        return appAccess;
    }

    public String getRequestCorrelationId()
    {
        return requestCorrelationId;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * Copies every field into a new builder; properties go into a fresh HashMap keyed by
     * CharSequence, because a Map of String to String cannot be passed where the Avro field takes
     * CharSequence keys and values, and a null map stays null.
     */
    public EventMessage toEventMessage()
    {
        return EventMessage.newBuilder()
                .setName(name)
                .setServer(server)
                .setProduct(product)
                .setSubProduct(subProduct)
                .setVersion(version)
                .setUser(user)
                .setSession(session)
                .setClientTime(clientTime)
                .setReceivedTime(receivedTime)
                .setSen(sen)
                .setSourceIP(sourceIP)
                .setAtlPath(atlPath)
                .setAppAccess(appAccess)
                .setRequestCorrelationId(requestCorrelationId)
                .setProperties(properties == null ? null : new HashMap<CharSequence, CharSequence>(properties))
                .build();
    }
}
