/*
 * Round-trips an event whose properties hold non-string values through EventSerializer and
 * EventDeserializer, then inspects the result as a Gson tree. Most tests build the same fixed
 * event, serialize its EventMessage to an in-memory byte stream, deserialize those bytes, and
 * check the type or text of the properties after conversion to JSON. The serializer and
 * deserializer are static and created once before any test runs, so all tests share them. One case
 * shows that a property value of plain Object makes the write fail with the Avro DataFileWriter
 * append exception.
 */
package com.atlassian.analytics.event.serialization;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.AnalyticsEvent;
import com.atlassian.analytics.event.RawEvent;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.avro.file.DataFileWriter;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestNonStringProperties {
    /**
     * Fixed property map shared by most tests; its keys are the names the assertions look up.
     */
    private static final Map<String, Object> SAMPLE_PROPERTIES;

    static {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        builder.put("anInt", 10);
        // The 10l literal is a long, so this entry is a Long rather than an Integer.
        builder.put("aLong", 10l);
        // 10.1 is a double literal, so this entry is boxed as a Double just like aDouble;
        // testHandlesFloats reads it back through getAsFloat with a 0.01 tolerance.
        builder.put("aFloat", 10.1);
        builder.put("aDouble", 10.1);
        builder.put("aBoolean", true);
        SAMPLE_PROPERTIES = builder.build();
    }

    private static EventDeserializer eventDeserializer;
    private static EventSerializer eventSerializer;

    @BeforeClass
    public static void setUp() {
        eventDeserializer = new EventDeserializer();
        eventSerializer = new EventSerializer();
    }

    /**
     * Serializes the event's EventMessage into memory, deserializes the bytes straight back, and
     * lets Gson reflect over the resulting message, so the JSON shows only what survived the round
     * trip.
     */
    private JsonObject toJson(AnalyticsEvent analyticsEvent) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        eventSerializer.serialize(analyticsEvent.toEventMessage(), baos);
        EventMessage deSerialisedEvent = eventDeserializer.deserialize(baos.toByteArray());
        JsonElement json = new Gson().toJsonTree(deSerialisedEvent);
        return json.getAsJsonObject();
    }

    /**
     * Builds an event with a fixed name, server, product, version and user, null for each other
     * optional field, and the given properties, then returns only the properties object from the
     * round-tripped JSON.
     */
    private JsonObject createEventAndConvertBetweenAvroAndJson(Map<String, Object> properties) throws IOException {
        AnalyticsEvent analyticsEvent = new RawEvent.Builder()
                .name("dashboardrecentlyupdatedview")
                .server("localhost")
                .product("confluence")
                .subproduct(null)
                .version("4.2-SNAPSHOT")
                .user("admin")
                .session(null)
                .sen(null)
                .sourceIP(null)
                .atlPath(null)
                .appAccess(null)
                .requestCorrelationId(null)
                .properties(properties)
                .build();
        JsonObject json = toJson(analyticsEvent);
        return json.get("properties").getAsJsonObject();
    }

    private JsonObject createEventAndConvertBetweenAvroAndJson() throws IOException {
        return createEventAndConvertBetweenAvroAndJson(SAMPLE_PROPERTIES);
    }

    @Test
    public void testHandlesInts() throws Exception {
        JsonObject jsonProperties = createEventAndConvertBetweenAvroAndJson();
        Assert.assertEquals(10, jsonProperties.get("anInt").getAsInt());
    }

    @Test
    public void testHandlesLongs() throws Exception {
        JsonObject jsonProperties = createEventAndConvertBetweenAvroAndJson();
        Assert.assertEquals(10, jsonProperties.get("aLong").getAsLong());
    }

    @Test
    public void testHandlesFloats() throws Exception {
        JsonObject jsonProperties = createEventAndConvertBetweenAvroAndJson();
        Assert.assertEquals(10.1f, jsonProperties.get("aFloat").getAsFloat(), .01f);
    }

    @Test
    public void testHandlesDoubles() throws Exception {
        JsonObject jsonProperties = createEventAndConvertBetweenAvroAndJson();
        Assert.assertEquals(10.1, jsonProperties.get("aDouble").getAsDouble(), .01);
    }


    @Test
    public void testHandlesBooleans() throws Exception {
        JsonObject jsonProperties = createEventAndConvertBetweenAvroAndJson();
        Assert.assertTrue(jsonProperties.get("aBoolean").getAsBoolean());
    }

    @Test
    public void testJsonString() throws Exception {
        JsonObject jsonProperties = createEventAndConvertBetweenAvroAndJson();
        // The key order here differs from the order the builder inserted them, so this assertion
        // pins the order of the map returned by deserialization, not the insertion order.
        final String expectedStringRepresentation = "{\"anInt\":10,\"aFloat\":10.1,\"aBoolean\":true,\"aDouble\":10.1,\"aLong\":10}";
        Assert.assertEquals(expectedStringRepresentation, jsonProperties.toString());
    }

    @Test(expected = DataFileWriter.AppendWriteException.class)
    public void testInvalidObject() throws IOException {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        // The test expects writing this plain Object value to fail with
        // DataFileWriter.AppendWriteException, so deserialization is never reached.
        builder.put("anIllegalObject", new Object());
        Map<String, Object> properties = builder.build();
        createEventAndConvertBetweenAvroAndJson(properties);
    }
}
