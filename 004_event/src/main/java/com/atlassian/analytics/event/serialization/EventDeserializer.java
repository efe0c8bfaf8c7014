package com.atlassian.analytics.event.serialization;

import com.atlassian.analytics.EventMessage;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;

/**
 * Reads the two wire formats that {@link EventSerializer} writes.
 */
public class EventDeserializer
{
    /**
     * Reads the first event of an Avro container file; bytes after it, such as the unused end of a
     * datagram buffer, are ignored.
     */
    public EventMessage deserialize(byte[] bytes) throws IOException
    {
        Preconditions.checkNotNull(bytes, "Input bytes must NOT be null!");
        try (DataFileStream<EventMessage> stream = new DataFileStream<EventMessage>(new ByteArrayInputStream(bytes),
                new SpecificDatumReader<EventMessage>(EventMessage.class)))
        {
            return stream.next();
        }
    }

    /**
     * Reads a 4-byte big-endian schema id, then the Avro binary body written with that schema.
     */
    public EventMessage deserialize(byte[] bytes, DefaultSchemaProvider schemaProvider) throws IOException
    {
        Preconditions.checkNotNull(bytes, "Input bytes must NOT be null!");
        Preconditions.checkNotNull(schemaProvider, "SchemaProvider must NOT be null!");
        Preconditions.checkArgument(bytes.length >= 4, "Input bytes are too short to hold a schema id");

        final int schemaId = ByteBuffer.wrap(bytes).getInt();
        final SpecificDatumReader<EventMessage> reader =
                new SpecificDatumReader<EventMessage>(schemaProvider.get(schemaId), EventMessage.getClassSchema());
        return reader.read(null, DecoderFactory.get().binaryDecoder(bytes, 4, bytes.length - 4, null));
    }
}
