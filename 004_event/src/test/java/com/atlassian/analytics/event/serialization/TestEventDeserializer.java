/*
 * Checks that an event written with the version-1 schema, behind four header bytes, is read back
 * into the current EventMessage type. Fields that the old record never set come back null.
 */
package com.atlassian.analytics.event.serialization;

import com.atlassian.analytics.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TestEventDeserializer
{
    private final EventDeserializer deserializer = new EventDeserializer();

    @Test
    public void readsSchema1PayloadIntoCurrentMessage() throws IOException
    {
        // The schema comes from the same provider that is later passed to deserialize, so both
        // ends agree on the version-1 layout.
        final Schema schema1 = DefaultSchemaProvider.instance().get(1);
        final GenericRecord old = new GenericData.Record(schema1);
        old.put("name", "old.event");
        old.put("clientTime", 7L);
        old.put("receivedTime", 8L);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Four header bytes go ahead of the Avro record in the payload, so deserialize must read
        // past them before decoding the record.
        baos.write(new byte[] {0, 0, 0, 1});
        final BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(baos, null);
        new GenericDatumWriter<GenericRecord>(schema1).write(old, encoder);
        // The binary encoder buffers its output, so without this flush the stream could hold only
        // the header and a partial record.
        encoder.flush();

        final EventMessage read = deserializer.deserialize(baos.toByteArray(), DefaultSchemaProvider.instance());
        assertEquals("old.event", read.getName().toString());
        assertEquals(7L, read.getClientTime());
        // The old record never sets a correlation id, so the current message must give null for it
        // rather than fail.
        assertNull(read.getRequestCorrelationId());
    }
}
