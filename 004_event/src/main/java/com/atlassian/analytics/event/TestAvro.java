/*
 * Round-trip test that builds one event twice, as an EventMessage through its builder and as a
 * RawEvent. It writes the RawEvent as a text line with MerlinLogEventFormatter and parses that
 * line back through FF2J mapped to MerlinLogEvent. It then checks that asEventMessage on the
 * parsed event equals the built message, so formatting, parsing and conversion must all keep every
 * field, including the single property entry.
 */
package com.atlassian.analytics.event;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.logging.MerlinLogEvent;
import com.atlassian.analytics.event.logging.MerlinLogEventFormatter;
import com.atlassian.analytics.event.logging.SimpleEntityHandler;
import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

import ro.fortsoft.ff2j.FF2J;

public class TestAvro
{
    /**
     * Joins the lines with a newline and exposes them as a character stream; getBytes and
     * InputStreamReader both use the platform default charset, so these ASCII inputs read back
     * unchanged.
     */
    public InputStreamReader getStreamOfTestCase(String[] testInput)
    {
        return new InputStreamReader(new ByteArrayInputStream(Joiner.on("\n").join(testInput).getBytes()));
    }

    @Test
    public void testAvro() throws Exception
    {

        EventMessage.Builder builder = EventMessage.newBuilder();

        String name = "blah";
        String server = "blah2";
        String product = "blah3";
        String subproduct = "blah4";
        String version = "blah5";
        String user = "blah6";
        String session = "blah7";
        long clientTime = 42l;
        long receivedTime = 42l;
        String sen = "blah8";
        String sourceIP = "blah9";
        String atlPath = "blah10";
        String appAccess = "blah11";

        // Typed CharSequence as handed to setProperties; RawEvent instead gets the String-keyed
        // copy made below.
        Map<CharSequence, CharSequence> properties = new HashMap<CharSequence, CharSequence>();
        String key = "ky";
        String value = "vlue";
        properties.put(key, value);


        builder.setName(name);
        builder.setServer(server);
        builder.setProduct(product);
        builder.setSubProduct(subproduct);
        builder.setVersion(version);
        builder.setUser(user);
        builder.setSession(session);
        builder.setClientTime(clientTime);
        builder.setReceivedTime(receivedTime);
        builder.setSen(sen);
        builder.setSourceIP(sourceIP);
        builder.setAtlPath(atlPath);
        builder.setAppAccess(appAccess);
        builder.setProperties(properties);

        EventMessage ev = builder.build();

        Map<String, String> stringProps = new HashMap<String, String>();
        // Copies each entry with toString so the RawEvent side carries the same key "ky" and value
        // "vlue" as plain Strings.
        for (Map.Entry<CharSequence, CharSequence> s : properties.entrySet())
        {
            stringProps.put(s.getKey().toString(), s.getValue().toString());
        }
        AnalyticsEvent analy = new RawEvent(
            name,
            server,
            product,
            subproduct,
            version,
            user,
            session,
            clientTime,
            receivedTime,
            sen,
            sourceIP,
            atlPath,
            appAccess,
            stringProps

        );

        String s = new MerlinLogEventFormatter().formatEvent(analy);

        String[] testInput = new String[]{s};
        InputStreamReader isr = getStreamOfTestCase(testInput);
        SimpleEntityHandler testEntityHandler = new SimpleEntityHandler();


        new FF2J()
            .map(MerlinLogEvent.class)
            .addEntityHandler(testEntityHandler)
            .parse(isr);

        // Checked first so an empty result fails here as an assertion rather than as an index
        // error on get(0).
        Assert.assertFalse(testEntityHandler.result.isEmpty());
        MerlinLogEvent lastEvent = testEntityHandler.result.get(0).lastEvent;
        EventMessage ev2 = lastEvent.asEventMessage();
        // Compares the whole message, so a field lost or altered in format, parse or conversion
        // fails this line.
        Assert.assertThat(ev2, Matchers.equalTo(ev));
    }
}
