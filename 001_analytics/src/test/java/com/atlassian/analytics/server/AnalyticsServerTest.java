/*
 * Boots the full server configuration on a random HTTP port with a free UDP port set as
 * analytics.port, and captures the Merlin logger's output in a ListAppender to see what reached
 * the end of processing. Tests post single and bulk events as JSON or send one event over UDP,
 * then wait for the expected number of Merlin lines, since the lines appear asynchronously. The
 * invalid-request test checks 400 responses and that none of the rejected events is logged. System
 * properties are set in the static initializer so they exist before the Spring context starts.
 */
package com.atlassian.analytics.server;

import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.analytics.event.transport.AnalyticsServiceEventTransport;
import com.google.common.collect.ImmutableMap;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

/**
 * The server as it starts, with the Merlin handler on: HTTP and UDP intake through the queue and
 * the processing thread to the "Merlin" logger.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = AnalyticsServerConfig.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class AnalyticsServerTest
{
    private static final int UDP_PORT;

    static
    {
        // Port 0 lets the operating system pick a free UDP port; the socket is closed so the
        // server can bind it.
        try (DatagramSocket free = new DatagramSocket(0))
        {
            UDP_PORT = free.getLocalPort();
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("analytics.port", Integer.toString(UDP_PORT));
        System.setProperty("s3BucketName", "bucket");
    }

    @Autowired
    private TestRestTemplate rest;

    /**
     * Created per test instance and detached after each test, so every test sees only its own
     * lines.
     */
    private final ListAppender<ILoggingEvent> merlin = new ListAppender<ILoggingEvent>();

    @Before
    public void captureMerlinLog()
    {
        // Attaching needs Logback's own Logger type, so the SLF4J logger is cast; the cast works
        // only while Logback is the active binding.
        merlin.start();
        ((Logger) LoggerFactory.getLogger("Merlin")).addAppender(merlin);
    }

    @After
    public void releaseMerlinLog()
    {
        ((Logger) LoggerFactory.getLogger("Merlin")).detachAppender(merlin);
    }

    private ResponseEntity<String> post(String path, String json)
    {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForEntity(path, new HttpEntity<String>(json, headers), String.class);
    }

    private List<String> merlinLines(int count) throws InterruptedException
    {
        // Waits up to 100 times 50 ms, about five seconds, for count lines, then returns whatever
        // has arrived, so callers check the size or index themselves.
        for (int i = 0; i < 100 && merlin.list.size() < count; i++)
        {
            Thread.sleep(50);
        }
        return merlin.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    public void healthcheckAnswersOk()
    {
        assertEquals("OK", rest.getForObject("/analytics/healthcheck", String.class));
    }

    @Test
    public void oneEventIsStampedAndLogged() throws Exception
    {
        final ResponseEntity<String> response = post("/analytics/event", "{\"name\":\"page.viewed\",\"product\":\"wiki\"}");

        // The response text reports how many events were accepted.
        assertThat(response.getBody(), containsString("Processed 1 event"));
        final String line = merlinLines(1).get(0);
        assertThat(line, containsString("|wiki|"));
        assertThat(line, containsString("|page.viewed|"));
        assertThat(line, not(startsWith("1.6|1970")));
    }

    @Test
    public void bulkEventsAreAllLoggedWithNullPropertiesEmpty() throws Exception
    {
        final ResponseEntity<String> response = post("/analytics/events",
                "{\"events\":[{\"name\":\"first\",\"properties\":{\"key\":null}},{\"name\":\"second\"}]}");

        assertThat(response.getBody(), containsString("Processed 2 events"));
        final List<String> lines = merlinLines(2);
        assertEquals(2, lines.size());
        assertThat(lines.get(0), containsString("|first|{\"key\":\"\"}|"));
        assertThat(lines.get(1), containsString("|second|"));
    }

    @Test
    public void invalidRequestsAreBadRequestsAndProcessNothing() throws Exception
    {
        // An event without a name fails its NotEmpty rule, and the body starts with Bad request:
        // followed by the violation.
        final ResponseEntity<String> nameless = post("/analytics/event", "{\"product\":\"wiki\"}");
        assertEquals(400, nameless.getStatusCodeValue());
        assertThat(nameless.getBody(), startsWith("Bad request: "));

        final ResponseEntity<String> empty = post("/analytics/events", "{\"events\":[]}");
        assertEquals(400, empty.getStatusCodeValue());
        assertThat(empty.getBody(), containsString("At least one analytics event must be provided"));

        final ResponseEntity<String> namelessInBulk = post("/analytics/events",
                "{\"events\":[{\"name\":\"ok\"},{\"product\":\"wiki\"}]}");
        assertEquals(400, namelessInBulk.getStatusCodeValue());
        // The violation path names the element index, here the second event.
        assertThat(namelessInBulk.getBody(), containsString("events[1].name"));

        // Asking for one line waits the full five seconds, so an empty result shows that none of
        // the three requests logged anything.
        assertEquals(0, merlinLines(1).size());
    }

    @Test
    public void udpEventIsStampedAndLogged() throws Exception
    {
        // The event can reach the server only through the UDP port set in the static initializer.
        final AnalyticsServiceEventTransport transport =
                new AnalyticsServiceEventTransport(InetAddress.getLoopbackAddress(), UDP_PORT);
        transport.send(new ProcessedEvent.Builder().name("udp.event").product("jira")
                .properties(ImmutableMap.of("key", "value")).build());
        transport.close();

        final String line = merlinLines(1).get(0);
        // Properties survive the UDP path as a JSON object, just as on the HTTP path.
        assertThat(line, containsString("|udp.event|{\"key\":\"value\"}|"));
        assertThat(line, not(startsWith("1.6|1970")));
    }
}
