/*
 * Checks the formatter's field order on a fully set message, and its output when every field is
 * unset.
 */
package com.atlassian.analytics.event.logging;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.RawEvent;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TestMerlinLogEventFormatter
{
    @Test
    public void formatsFieldsInVersion16Order() throws Exception
    {
        final EventMessage message = EventMessage.newBuilder().setName("name").setServer("server")
                .setProduct("product").setSubProduct("sub").setVersion("1.0").setUser("user").setSession("session")
                .setClientTime(1426137885678L).setReceivedTime(1426137885679L).setSen("SEN-1").setSourceIP("10.0.0.1")
                .setAtlPath("path").setAppAccess("business")
                .setProperties(Collections.singletonMap("method", "ssh")).build();

        // receivedTime 1426137885679 ms is 2015-03-12 05:24:45,679 UTC, while clientTime is
        // printed as the raw number and the properties become the JSON object {"method":"ssh"}.
        assertEquals("1.6|2015-03-12 05:24:45,679|server|product|1.0|user|session|name|{\"method\":\"ssh\"}"
                        + "|1426137885678|SEN-1|10.0.0.1|sub|business|path",
                new MerlinLogEventFormatter().formatEvent(new RawEvent(message)));
    }

    @Test
    public void formatsEventWithNullFields() throws Exception
    {
        // The no-argument Avro constructor leaves the text fields and properties null and both
        // times 0, so the time shows the epoch start and every other field, properties included,
        // prints as null.
        assertEquals("1.6|1970-01-01 00:00:00,000|null|null|null|null|null|null|null|0|null|null|null|null|null",
                new MerlinLogEventFormatter().formatEvent(new RawEvent(new EventMessage())));
    }
}
