/*
 * Exercises serializeWithSchemaId and the deserialize overload that takes a schema provider.
 * Serialization writes the schema id as a leading int, here 2, and deserialization with
 * DefaultSchemaProvider.instance() is expected to rebuild a message equal to the input. The
 * remaining tests pass null or empty arguments and check the exception type or the
 * NullPointerException message. Every test gets its event from createAnalyticsEvent, which builds
 * a new, fully populated EventMessage on each call.
 */
package com.atlassian.analytics.event.serialization;

import com.atlassian.analytics.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.CombinableMatcher.both;

public class TestSerializationWithoutSchema
{

    private static final EventSerializer EVENT_SERIALIZER = new EventSerializer();
    private static final EventDeserializer EVENT_DESERIALIZER = new EventDeserializer();

    @Test
    public void actuallyWritesToOutputStream() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        // A freshly created stream holds no bytes, so this is an empty array; any write by the
        // serializer makes the later contents differ.
        final byte[] originalBytes = baos.toByteArray().clone();
        EVENT_SERIALIZER.serializeWithSchemaId(
                createAnalyticsEvent(),
                baos);
        assertThat(
                baos.toByteArray(),
                is(not(originalBytes)));
    }

    @Test
    public void writesSchemaId() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        EVENT_SERIALIZER.serializeWithSchemaId(
                createAnalyticsEvent(),
                baos);
        // ByteBuffer.wrap defaults to big-endian order, so getInt decodes the first four bytes
        // written as the schema id.
        final ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
        assertThat(
                buf.getInt(),
                is(2));
    }

    @Test
    public void isSymmetrical() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        EVENT_SERIALIZER.serializeWithSchemaId(
                createAnalyticsEvent(),
                baos);
        final EventMessage regurgitated = EVENT_DESERIALIZER.deserialize(
                baos.toByteArray(),
                DefaultSchemaProvider.instance());
        // The expected value is a second, separately built message, so this relies on EventMessage
        // equality by value rather than identity.
        assertThat(
                regurgitated,
                both(is(createAnalyticsEvent()))
                        .and(is(notNullValue())));
    }

    @Test
    public void handlesNullEvent() throws IOException
    {
        try {
            EVENT_SERIALIZER.serializeWithSchemaId(null, new ByteArrayOutputStream(1));
        } catch (NullPointerException e) {
            // Only the tail of the message is checked, so any prefix naming the argument still
            // matches.
            assertThat( e.getMessage(), endsWith("must NOT be null!"));
        }
    }

    @Test
    public void handlesNullOutputStream() throws IOException
    {
            try {
                EVENT_SERIALIZER.serializeWithSchemaId(createAnalyticsEvent(), null);
            } catch (NullPointerException e) {
                assertThat( e.getMessage(), endsWith("must NOT be null!"));
            }
    }

    @Test
    public void handlesNullInputBytes() throws IOException {
        try {
            EVENT_DESERIALIZER.deserialize(null, DefaultSchemaProvider.instance());
        } catch (NullPointerException e) {
            assertThat( e.getMessage(), endsWith("must NOT be null!"));
        }
    }

    @Test (expected = IllegalArgumentException.class)
    public void handlesEmptyInputBytes() throws IOException {
        // A zero-length array is expected to raise IllegalArgumentException rather than
        // NullPointerException.
        EVENT_DESERIALIZER.deserialize(new byte[0], DefaultSchemaProvider.instance());
    }

    @Test
    public void handlesNullSchemaProvider() throws IOException {
        try {
            // A one-byte, non-null array is passed so that the null schema provider is the only
            // null argument.
            EVENT_DESERIALIZER.deserialize(new byte[1], null);
        } catch (NullPointerException e) {
            assertThat( e.getMessage(), endsWith("must NOT be null!"));
        }
    }

    /**
     * Gives each field set here a non-null value, so the symmetry test compares real values rather
     * than nulls; the single-entry property map keeps the payload small.
     */
    private EventMessage createAnalyticsEvent()
    {
        return EventMessage
                .newBuilder()
                .setName("event-name")
                .setClientTime(123456789L)
                .setProduct("product")
                .setServer("server")
                .setSen("sen")
                .setSubProduct("sub-product")
                .setVersion("version")
                .setUser("user")
                .setSession("session")
                .setSourceIP("1.2.3.4")
                .setReceivedTime(1234L)
                .setAtlPath("atl-path")
                .setAppAccess("app-access")
                .setRequestCorrelationId("1234567")
                .setProperties(Collections.singletonMap("property", "value"))
                .build();
    }
}
