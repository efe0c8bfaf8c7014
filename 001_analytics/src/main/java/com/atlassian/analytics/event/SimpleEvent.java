/*
 * Holds the fields of an analytics EventMessage as Strings plus a long server time, converting
 * CharSequence values with toString on the way in and copying them into a fresh EventMessage on
 * the way out. The message constructor sends every field through safeToString and getProperties,
 * then delegates to the main constructor, which snapshots the properties map. Equality compares
 * all eleven fields, while the hash leaves out subproduct, which still keeps equal events hashing
 * alike.
 */
package com.atlassian.analytics.event;

import com.atlassian.analytics.EventMessage;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * Immutable container for EventMessage data.
 */
public class SimpleEvent {
    private final String name;
    private final String server;
    private final String product;
    private final String subproduct;
    private final String version;
    private final String user;
    private final String session;
    private final long serverTime;
    private final String sen;
    private final String sourceIP;
    /**
     * Never null: the constructor replaces a null map with an empty one, so getProperties callers
     * and toEventMessage can use it without a check.
     */
    private final Map<String, String> properties;

    public SimpleEvent(
        String name,
        String server,
        String product,
        String subproduct,
        String version,
        String user,
        String session,
        long serverTime,
        String sen,
        String sourceIP,
        Map<String, String> properties) {
        this.name = name;
        this.server = server;
        this.product = product;
        this.subproduct = subproduct;
        this.version = version;
        this.user = user;
        this.session = session;
        this.serverTime = serverTime;
        this.sen = sen;
        this.sourceIP = sourceIP;
        // A null argument becomes an empty map; otherwise ImmutableMap.copyOf takes a snapshot, so
        // later changes to the caller's map don't show here, and a null key or value makes it
        // throw NullPointerException.
        this.properties = properties == null ? Collections.<String, String> emptyMap() : ImmutableMap.copyOf(properties);
    }

    /**
     * Reads every field from the message, turning each CharSequence into a String, or into null
     * where the message holds null.
     */
    public SimpleEvent(EventMessage message) {
        this(
            safeToString(message.getName()),
            safeToString(message.getServer()),
            safeToString(message.getProduct()),
            safeToString(message.getSubProduct()),
            safeToString(message.getVersion()),
            safeToString(message.getUser()),
            safeToString(message.getSession()),
            message.getServerTime(),
            safeToString(message.getSen()),
            safeToString(message.getSourceIP()),
            getProperties(message)
        );
    }

    /**
     * Builds a mutable String map from the message's CharSequence map; returning null lets the
     * main constructor substitute the empty map.
     */
    private static Map<String, String> getProperties(EventMessage message) {
        if (message.getProperties() == null) {
            // the message may carry no properties at all
            return null;
        }

        Map<String, String> properties = Maps.newHashMap();
        for (Map.Entry<CharSequence, CharSequence> entry : message.getProperties().entrySet()) {
            // Keys are converted with toString, so two distinct CharSequence keys with the same
            // text collapse into one entry, and the one visited later wins.
            properties.put(safeToString(entry.getKey()), safeToString(entry.getValue()));
        }
        return properties;
    }

    /**
     * Gives null for null rather than the text "null" that String.valueOf would produce.
     */
    private static String safeToString(Object o) {
        return o == null ? null : o.toString();
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getProduct() {
        return product;
    }

    public String getSubProduct() {
        return subproduct;
    }

    public String getVersion() {
        return version;
    }

    public String getUser() {
        return user;
    }

    public String getSession() {
        return session;
    }

    public long getServerTime() {
        return serverTime;
    }

    public String getSen() {
        return sen;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Properties are left out of the text, and serverTime is printed as a plain number through
        // %d.
        return String.format("SimpleEvent{name='%s', server='%s', product='%s', subproduct='%s', version='%s', user='%s', serverTime='%d', session='%s', sen='%s', sourceIP='%s'}",
                name, server, product, subproduct, version, user, serverTime, session, sen, sourceIP);
    }

    @Override
    public int hashCode() {
        // subproduct is not hashed, so events differing only in subproduct collide, but equal
        // events still get equal hashes, which is all equals requires.
        return Objects.hashCode(name, server, product, version, user, session, serverTime, sen, sourceIP, properties);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; instances of subclasses can
        // compare equal.
        if (!(obj instanceof SimpleEvent)) {
            return false;
        }
        final SimpleEvent other = (SimpleEvent) obj;

        return Objects.equal(this.name, other.name)
            && Objects.equal(this.server, other.server)
            && Objects.equal(this.product, other.product)
            && Objects.equal(this.subproduct, other.subproduct)
            && Objects.equal(this.version, other.version)
            && Objects.equal(this.user, other.user)
            && Objects.equal(this.session, other.session)
            && Objects.equal(this.serverTime, other.serverTime)
            && Objects.equal(this.sen, other.sen)
            && Objects.equal(this.sourceIP, other.sourceIP)
            && Objects.equal(this.properties, other.properties);
    }

    public EventMessage toEventMessage() {
        final EventMessage msg = new EventMessage();
        msg.setName(this.getName());
        msg.setProduct(this.getProduct());
        msg.setSubProduct(this.getSubProduct());
        msg.setServer(this.getServer());
        msg.setUser(this.getUser());
        msg.setSession(this.getSession());
        msg.setVersion(this.getVersion());
        msg.setServerTime(this.getServerTime());
        msg.setSen(this.getSen());
        msg.setSourceIP(this.getSourceIP());
        // The properties field is never null, so copyOf always receives a map; the copy gives the
        // message its own unmodifiable CharSequence-typed map.
        msg.setProperties(ImmutableMap.<CharSequence, CharSequence> copyOf(this.getProperties()));
        return msg;
    }
}
