/*
 * Serializes an EventMessage with Avro in one of two formats. The first is a self-describing Avro
 * container file that embeds the schema. The second is a 4-byte schema id followed by bare Avro
 * binary, which a reader can only decode if it maps the id back to the schema. Both formats share
 * one reusable datum writer built from EventMessage.SCHEMA$.
 */
package com.atlassian.analytics.event.serialization;

import com.atlassian.analytics.EventMessage;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;

public class EventSerializer
{
    private final DatumWriter<EventMessage> spw = new SpecificDatumWriter<EventMessage>(EventMessage.SCHEMA$);
    /**
     * Written as a big-endian int header, so the value 2 becomes the bytes 00 00 00 02.
     */
    public static final int SCHEMA_ID = 2;

    public void serialize(EventMessage eventMessage, OutputStream output) throws IOException
    {
        // A new container writer per call gives every output its own header and schema. The writer
        // is closed after one append, which flushes the block.
        DataFileWriter<EventMessage> writer = new DataFileWriter<EventMessage>(spw);
        writer.create(EventMessage.SCHEMA$, output);
        writer.append(eventMessage);

        writer.close();
    }

    public void serializeWithSchemaId(@Nonnull EventMessage eventMessage, @Nonnull OutputStream output) throws IOException
    {
        Preconditions.checkNotNull(eventMessage, "Input EventMessage must NOT be null!");
        Preconditions.checkNotNull(output, "OutputStream must NOT be null!");
        // header consumes 4 bytes of output
        output.write(ByteBuffer.allocate(4).putInt(SCHEMA_ID).array());

        // A null reuse argument makes a fresh encoder. It buffers, so without the flush below
        // bytes could stay unwritten. The stream is left open for the caller.
        Encoder encoder = EncoderFactory.get().binaryEncoder(output, null);
        spw.write(eventMessage, encoder);
        encoder.flush();
    }
}
