/*
 * Loads schema 1 from EventMessage-1.avsc beside the class during class initialization and keeps
 * one shared instance. get maps id 1 to that parsed schema and EventSerializer.SCHEMA_ID to the
 * compiled EventMessage schema, and EventDeserializer uses the result as the writer schema. Any
 * other id throws IllegalArgumentException.
 */
package com.atlassian.analytics.event.serialization;

import com.atlassian.analytics.EventMessage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.avro.Schema;

/**
 * The EventMessage schemas by the id that {@link EventSerializer#serializeWithSchemaId} writes.
 */
public class DefaultSchemaProvider
{
    private static final DefaultSchemaProvider INSTANCE = new DefaultSchemaProvider();

    private final Schema schema001;

    private DefaultSchemaProvider()
    {
        try (InputStream in = DefaultSchemaProvider.class.getResourceAsStream("EventMessage-1.avsc"))
        {
            schema001 = new Schema.Parser().parse(in);
        }
        catch (IOException e)
        {
            // A read failure here fails class initialization, so no instance exists.
            throw new IllegalStateException("Cannot read schema 1", e);
        }
    }

    public static DefaultSchemaProvider instance()
    {
        return INSTANCE;
    }

    public Schema get(int id)
    {
        switch (id)
        {
            case 1:
                return schema001;
            case EventSerializer.SCHEMA_ID:
                return EventMessage.getClassSchema();
            default:
                throw new IllegalArgumentException("No schema with id " + id);
        }
    }
}
