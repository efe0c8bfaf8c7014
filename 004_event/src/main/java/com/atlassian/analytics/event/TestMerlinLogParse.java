/*
 * Tests for reading pipe-delimited analytics log lines into MerlinLogEvent objects with FF2J. Each
 * test gets input text in one of three ways: formatting a RawEvent with MerlinLogEventFormatter,
 * writing a line by hand, or opening a classpath resource. It parses that text with a fresh FF2J
 * mapped to MerlinLogEvent, then inspects what the attached handler collected. SimpleEntityHandler
 * entries expose the event (lastEvent), a constraint violation (lastCV) or an exception (lastE),
 * while SloppyHandler keeps the last invalid event. The cases cover a clean round trip, a bad
 * version field, a short line, malformed property values and two log extracts read from resources.
 */
package com.atlassian.analytics.event;

import com.atlassian.analytics.event.logging.MerlinLogEvent;
import com.atlassian.analytics.event.logging.MerlinLogEventFormatter;
import com.atlassian.analytics.event.logging.SimpleEntityHandler;
import com.atlassian.analytics.event.logging.SloppyHandler;
import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.hamcrest.core.IsNot;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import ro.fortsoft.ff2j.FF2J;

public class TestMerlinLogParse
{
    /**
     * Turns the given lines into one reader, joined by newlines; the hand-written inputs below
     * already end in a newline, so the stream also ends with a line break.
     */
    public InputStreamReader getStreamOfTestCase(String[] testInput)
    {
        return new InputStreamReader(new ByteArrayInputStream(Joiner.on("\n").join(testInput).getBytes()));
    }

    @Test
    public void testReadingCurrentVersion() throws Exception
    {
        String name = "blah";
        String server = "blah2";
        String product = "blah3";
        String subproduct = "blah4";
        String version = "blah5";
        String user = "blah6";
        String session = "blah7";
        long clientTime = 42l;
        long receivedTime = 4242l;
        String sen = "blah8";
        String sourceIP = "blah9";
        String atlPath = "blah10";
        String appAccess = "blah11";

        Map<String, String> properties = new HashMap<String, String>();
        String key = "ky";
        String value = "vlue";
        properties.put(key, value);
        // Built from the same locals the assertions compare against; clientTime 42 and
        // receivedTime 4242 differ, so swapping the two timestamp fields would fail.
        AnalyticsEvent analy = new RawEvent(name, server, product, subproduct, version, user, session, clientTime, receivedTime, sen, sourceIP, atlPath, appAccess, properties);
        String s = new MerlinLogEventFormatter().formatEvent(analy);

        String[] testInput = new String[]{s};
        InputStreamReader isr = getStreamOfTestCase(testInput);
        SimpleEntityHandler testEntityHandler = new SimpleEntityHandler();


        new FF2J()
            .map(MerlinLogEvent.class)
            .addEntityHandler(testEntityHandler)
            .parse(isr);

        Assert.assertFalse(testEntityHandler.result.isEmpty());
        MerlinLogEvent lastEvent = testEntityHandler.result.get(0).lastEvent;

        // The formatter is expected to stamp the line with log version "1.6", separate from the
        // event's own version field "blah5".
        Assert.assertEquals(lastEvent.getLogVersion(), "1.6");
        Assert.assertEquals(lastEvent.getName(), name);
        Assert.assertEquals(lastEvent.getServer() , server);
        Assert.assertEquals(lastEvent.getProduct() , product);
        Assert.assertEquals(lastEvent.getSubProduct() , subproduct);
        Assert.assertEquals(lastEvent.getVersion() , version);
        Assert.assertEquals( lastEvent.getUser() , user);
        Assert.assertEquals(lastEvent.getSession() , session);
        Assert.assertEquals(lastEvent.getClientTime() , clientTime);
        Assert.assertEquals(lastEvent.getReceivedTime() , receivedTime);
        Assert.assertEquals(lastEvent.getSen() , sen);
        Assert.assertEquals(lastEvent.getSourceIP() , sourceIP);
        Assert.assertEquals(lastEvent.getAtlPath(), atlPath);

        // Checking the size and the contents of both the key set and the value set confirms that
        // the one entry ky=vlue came back and nothing extra was added.
        Assert.assertEquals(lastEvent.getProperties().keySet().size(), 1);
        Assert.assertTrue(lastEvent.getProperties().keySet().contains(key));
        Assert.assertEquals(lastEvent.getProperties().values().size(), 1);
        Assert.assertTrue(lastEvent.getProperties().values().contains(value));
    }

    /**
     * Starts with no expectation, so tests that never call expect still fail on any exception as
     * usual.
     */
    @Rule
    public ExpectedException ee = ExpectedException.none();

    @Test
    public void testPreventAccidentallyUsingInvalidObject() throws Exception
    {
        Map<String, String> properties = new HashMap<String, String>();
        String key = "ky";
        String value = "vlue";
        properties.put(key, value);
        // Every string field is null and both times are 0, so the formatted line is expected to be
        // rejected, and SloppyHandler holds that rejected event in lastInvalid.
        AnalyticsEvent anal = new RawEvent(null, null, null, null, null, null, null, 0, 0, null, null, null, null, properties);
        String s = new MerlinLogEventFormatter().formatEvent(anal);

        String[] testInput = new String[]{s};
        InputStreamReader isr = getStreamOfTestCase(testInput);
        SloppyHandler testEntityHandler = new SloppyHandler();


        new FF2J()
            .map(MerlinLogEvent.class)
            .addEntityHandler(testEntityHandler)
            .parse(isr);

        // The expectation is armed only after parsing, so an exception thrown by the parse itself
        // still fails the test; only the getProperties call below can satisfy it, with a message
        // containing setPropertiesFromJSON.
        ee.expect(RuntimeException.class);
        ee.expectMessage("setPropertiesFromJSON");
        testEntityHandler.lastInvalid.getProperties();
    }

    @Test
    public void testReadingBTF16InvalidVersion() throws Exception
    {
        // Same field layout as a valid line, but the leading version field reads "asas1.6"; the
        // line is still delivered to the handler, with a constraint violation in lastCV.
        String[] testInput = new String[]
                {
                        "asas1.6|2015-03-12 05:24:45,678|ccbb6e2f656f584d6c1d233bc1e5bc37|adsfasdf|3.6.1|732da0b6ce548b70e5c8128dc3107df8|null|stash.user.authentication.succeeded|{\"authenticationMethod\":\"ssh\"}|1426137885678|SEN-3132280||||\n"
                };
        InputStreamReader isr = getStreamOfTestCase(testInput);
        SimpleEntityHandler testEntityHandler = new SimpleEntityHandler();


        new FF2J()
            .map(MerlinLogEvent.class)
            .addEntityHandler(testEntityHandler)
            .parse(isr);

        Assert.assertFalse(testEntityHandler.result.isEmpty());
        Assert.assertThat(testEntityHandler.result.get(0).lastCV, IsNot.not(CoreMatchers.nullValue()));
    }

    @Test
    public void testReadingBTF16InvalidFieldCount() throws Exception
    {
        // This line lacks the leading version field and has one fewer trailing separator than the
        // line above, and the empty result asserted below shows it never reaches the handler,
        // unlike lines that only fail validation.
        String[] testInput = new String[]
                {
                        "2015-03-12 05:24:45,678|ccbb6e2f656f584d6c1d233bc1e5bc37|adsfasdf|3.6.1|732da0b6ce548b70e5c8128dc3107df8|null|stash.user.authentication.succeeded|{\"authenticationMethod\":\"ssh\"}|1426137885678|SEN-3132280|||\n"
                };
        InputStreamReader isr = getStreamOfTestCase(testInput);
        SimpleEntityHandler testEntityHandler = new SimpleEntityHandler();


        new FF2J()
            .map(MerlinLogEvent.class)
            .addEntityHandler(testEntityHandler)
            .parse(isr);

        Assert.assertTrue(testEntityHandler.result.isEmpty());
    }

    @Test
    public void testReadingBTF16InvalidAttributesFormat() throws Exception
    {
        // The properties JSON holds a pipe inside the quoted rank value; the test expects exactly
        // one delivered entry whose violation text contains "must match" rather than a dropped
        // line.
        String[] testInput = new String[]
                {
                        "1.5|2015-03-23 11:00:04,151|site-one.example|jira|6.4-OD-15-055|exampleadmin|1474390842|lexorankbalance|{\"rank\":\"0|r9a939:\",\"fieldId\":\"10400\"}|1427068804149|SEN-3075463|203.0.113.20|greenhopper.service.lexorank.balance|business|\n"
                };
        InputStreamReader isr = getStreamOfTestCase(testInput);
        SimpleEntityHandler testEntityHandler = new SimpleEntityHandler();


        new FF2J()
            .map(MerlinLogEvent.class)
            .addEntityHandler(testEntityHandler)
            .parse(isr);

        Assert.assertEquals(1, testEntityHandler.result.size());
        Assert.assertThat(testEntityHandler.result.get(0).lastCV, CoreMatchers.notNullValue());
        Assert.assertThat(testEntityHandler.result.get(0).lastCV.toString(), Matchers.containsString("must match"));
    }


    @Test
    public void testReadingBTF16InvalidJsonAttributes() throws Exception
    {
        // The properties open with "{[", which is not valid JSON; the failure must surface in
        // lastE with the exact class JsonParseException, so a wrapping exception would not pass.
        String[] testInput = new String[]
                {
                        "1.5|2015-03-23 11:00:04,419|site-two.example|crowd|2.9.0-OD-058|-|null|applicationauthenticated|{[\"p\":\"1\",\"applicationId\":\"3\"}|1427068804417|SEN-3027683||application|business|\n"
                };
        InputStreamReader isr = getStreamOfTestCase(testInput);
        SimpleEntityHandler testEntityHandler = new SimpleEntityHandler();


        new FF2J()
            .map(MerlinLogEvent.class)
            .addEntityHandler(testEntityHandler)
            .parse(isr);

        Assert.assertEquals(1, testEntityHandler.result.size());
        Assert.assertThat(testEntityHandler.result.get(0).lastE, CoreMatchers.notNullValue());
        Assert.assertEquals(testEntityHandler.result.get(0).lastE.getClass(), JsonParseException.class);
    }


    @Test
    public void testReadingBTF16ValidMixed() throws Exception
    {
        SimpleEntityHandler testEntityHandler = new SimpleEntityHandler();


        // Parse returns an FF2J.Statistics kept in stats; this first resource is expected to yield
        // 100 handler entries.
        FF2J.Statistics stats = new FF2J()
                .map(MerlinLogEvent.class)
                .addEntityHandler(testEntityHandler)
                .parse(new InputStreamReader(this.getClass().getResourceAsStream("/5407f9658f5ba5011ee006346f660ae9.atlassian-analytics.log.2015-03-12.1.log.head")));

        stats.getElapsedTime();

        Assert.assertEquals(100, testEntityHandler.result.size());
        SimpleEntityHandler.EventWithValidationResult firstResult = testEntityHandler.result.get(0);
        MerlinLogEvent firstEvent = firstResult.lastEvent;

        Assert.assertEquals("stash.user.authentication.succeeded", firstEvent.getName());
        Assert.assertEquals("3.6.1", firstEvent.getVersion());
        Assert.assertEquals("ccbb6e2f656f584d6c1d233bc1e5bc37", firstEvent.getServer());
        Assert.assertEquals("stash", firstEvent.getProduct());
        Assert.assertEquals("subproduct1", firstEvent.getSubProduct());
        Assert.assertEquals("732da0b6ce548b70e5c8128dc3107df8", firstEvent.getUser());
        Assert.assertEquals("null", firstEvent.getSession());
        Assert.assertEquals("SEN-3132280", firstEvent.getSen());
        Assert.assertEquals("-1.-1.-1.-1", firstEvent.getSourceIP());
        Assert.assertEquals("atlpath1", firstEvent.getAtlPath());
        Assert.assertEquals("received time", 1426138185983L, firstEvent.getReceivedTime());
        Assert.assertEquals("client time", 1426138185982L, firstEvent.getClientTime());
        // getOrDefault returns "NOTRIGHT" when the key is missing, so a lost property fails as a
        // clear mismatch instead of a comparison with null.
        Assert.assertEquals("ssh", firstEvent.getProperties().getOrDefault("authenticationMethod", "NOTRIGHT"));

        // The same handler is reused, so its result list keeps the first file's 100 entries and
        // this parse must add another 100 to reach the 200 checked below.
        stats = new FF2J()
                .map(MerlinLogEvent.class)
                .addEntityHandler(testEntityHandler)
                .parse(new InputStreamReader(this.getClass().getResourceAsStream("/sc1-analytics-101-2-2015-03-23-11.log.head")));

        stats.getElapsedTime();

        Assert.assertEquals(200, testEntityHandler.result.size());


    }
}
