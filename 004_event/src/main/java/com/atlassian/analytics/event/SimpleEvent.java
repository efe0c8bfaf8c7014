/*
 * Converts analytics events between EventMessage, whose fields and properties are CharSequences,
 * and an immutable value object holding plain Strings. The EventMessage constructor turns each
 * field and property into a String with toString, keeps nulls as nulls, and then hands off to the
 * main constructor, which freezes the properties in an immutable copy. toEventMessage goes the
 * other way and fills a new EventMessage from the getters. Equality and hashing cover all seven
 * fields, while toString leaves out the properties.
 */
package com.atlassian.analytics.event;

import com.atlassian.analytics.EventMessage;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A version of EventMessage that uses normal String types rather than Avro CharSequences.
 */
@SuppressWarnings("UnusedDeclaration")
public class SimpleEvent
{
    private final String name;
    private final String server;
    private final String product;
    private final String version;
    private final String user;
    private final String session;
    private final Map<String, String> properties;

    public SimpleEvent(final String name, final String server, final String product, final String version,
                       final String user, final String session, final Map<String, String> properties)
    {
        this.name = name;
        this.server = server;
        this.product = product;
        this.version = version;
        this.user = user;
        this.session = session;
        // A null map stays null rather than becoming empty, so an event with null properties never
        // equals one with empty properties. The copy means later changes to the caller's map don't
        // show here, and a null key or value makes Guava's copyOf throw NullPointerException.
        this.properties = (null == properties) ? null : ImmutableMap.copyOf(properties);
    }

    public SimpleEvent(final EventMessage eventMessage)
    {
        // Each field goes through safeToString, so a null field on the message stays null instead
        // of causing a NullPointerException.
        this(safeToString(eventMessage.getName()),
                safeToString(eventMessage.getServer()),
                safeToString(eventMessage.getProduct()),
                safeToString(eventMessage.getVersion()),
                safeToString(eventMessage.getUser()),
                safeToString(eventMessage.getSession()),
                getProperties(eventMessage));
    }

    /**
     * Returns a mutable HashMap, which the main constructor then copies into an immutable map; a
     * message with null properties gives null, not an empty map.
     */
    private static Map<String, String> getProperties(final EventMessage eventMessage)
    {
        if (null == eventMessage.getProperties())
        {
            return null;
        }

        final Map<String, String> properties = Maps.newHashMap();
        for (final Map.Entry<CharSequence, CharSequence> e : eventMessage.getProperties().entrySet())
        {
            // Two keys whose toString results match collapse into one entry, and the one met later
            // in iteration wins.
            properties.put(safeToString(e.getKey()), safeToString(e.getValue()));
        }
        return properties;
    }

    private static String safeToString(final Object o)
    {
        return (null == o) ? null : o.toString();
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

    public Map<String, String> getProperties()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        return String.format("SimpleEvent{name='%s', server='%s', product='%s', version='%s', user='%s', session='%s'}",
                name, server, product, version, user, session);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same seven fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hashCode(name, server, product, version, user, session, properties);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // The instanceof check also makes equals(null) return false.
        if (!(obj instanceof SimpleEvent))
        {
            return false;
        }
        final SimpleEvent other = (SimpleEvent) obj;
        return Objects.equal(this.name, other.name) &&
                Objects.equal(this.server, other.server) &&
                Objects.equal(this.product, other.product) &&
                Objects.equal(this.version, other.version) &&
                Objects.equal(this.user, other.user) &&
                Objects.equal(this.session, other.session) &&
                Objects.equal(this.properties, other.properties);
    }

    public EventMessage toEventMessage()
    {
        final EventMessage msg = new EventMessage();

        msg.setName(this.getName());
        msg.setProduct(this.getProduct());
        msg.setServer(this.getServer());
        msg.setUser(this.getUser());
        msg.setSession(this.getSession());
        msg.setVersion(this.getVersion());
        // The copy widens the String map to CharSequence keys and values, and null properties stay
        // null on the message.
        msg.setProperties((null == this.getProperties()) ? null
                : ImmutableMap.<CharSequence, CharSequence>copyOf(this.getProperties()));

        return msg;
    }
}
