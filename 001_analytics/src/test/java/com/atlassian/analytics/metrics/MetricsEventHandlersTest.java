/*
 * Each test gets a ServerSocket on a free port that acts as the metrics server. nextLine accepts
 * the handler's connection on first use and then reads newline-terminated lines from it, with
 * five-second timeouts on both accept and read so a missing line fails the test instead of
 * hanging. The Graphite tests cover immediate sending with a special host and per-minute
 * aggregation driven by calling flush directly; the OpenTSDB tests cover the put line format and
 * reconnecting after a lost connection.
 */
package com.atlassian.analytics.metrics;

import com.atlassian.analytics.EventMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Graphite and OpenTSDB handlers against a local line receiver.
 */
public class MetricsEventHandlersTest
{
    private ServerSocket receiver;
    /**
     * One reader per test, matching the single connection a LineSender keeps; JUnit makes a new
     * instance per test, so it starts null each time.
     */
    private BufferedReader lines;

    @Before
    public void listen() throws Exception
    {
        receiver = new ServerSocket(0);
        // Bounds accept, so a handler that never connects fails the test after five seconds.
        receiver.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception
    {
        receiver.close();
    }

    private String nextLine() throws Exception
    {
        if (lines == null)
        {
            final Socket socket = receiver.accept();
            socket.setSoTimeout(5000);
            lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }
        return lines.readLine();
    }

    private static EventMessage event(String server, String product, String name)
    {
        return EventMessage.newBuilder().setServer(server).setProduct(product).setName(name).build();
    }

    private GraphiteEventHandler.Builder graphite() throws Exception
    {
        // The temporary file lists only special.example, so events from any other server get no
        // per-host line.
        final File hosts = File.createTempFile("special-hosts", ".txt");
        hosts.deleteOnExit();
        Files.write(hosts.toPath(), Collections.singletonList("special.example"));
        return new GraphiteEventHandler.Builder().host("localhost").port(receiver.getLocalPort())
                .specialHostsFilePath(hosts.getPath());
    }

    @Test
    public void graphiteWithoutAggregationSendsEachEventAtOnce() throws Exception
    {
        final GraphiteEventHandler handler = graphite().aggregationEnabled(false).build();

        handler.handle(event("special.example", "jira", "issue.created"));
        handler.handle(event("other.example", "jira", "issue.created"));

        // Expected order: the special host's event gives its product line and then its host line,
        // the other host's event only a product line.
        assertThat(nextLine(), startsWith("analytics.jira.issue.created 1 "));
        assertThat(nextLine(), startsWith("analytics.hosts.special.example.jira.issue.created 1 "));
        assertThat(nextLine(), startsWith("analytics.jira.issue.created 1 "));
    }

    @Test
    public void graphiteAggregatesCountsUntilReport() throws Exception
    {
        // Aggregation is on by default and the scheduled report is a minute away, so flush is
        // called directly.
        final GraphiteEventHandler handler = graphite().build();

        handler.handle(event("other.example", "wiki", "page viewed"));
        handler.handle(event("other.example", "wiki", "page viewed"));
        handler.flush();

        final String line = nextLine();
        // Two identical events sum to 2, and the space in page viewed has become an underscore.
        assertThat(line, startsWith("analytics.wiki.page_viewed 2 "));
        // The third field is the report time in epoch seconds and must lie within a minute of now.
        assertTrue(Math.abs(Long.parseLong(line.split(" ")[2]) - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void openTsdbSendsPutLineWithCleanTags() throws Exception
    {
        // The space and the exclamation mark are both outside the allowed tag characters, so issue
        // created! becomes issue_created_.
        new OpenTsdbEventHandler("localhost", receiver.getLocalPort()).handle(event("s", "jira", "issue created!"));

        final String[] fields = nextLine().split(" ");
        assertEquals("put analytics.event", fields[0] + " " + fields[1]);
        // fields[2], the timestamp, is skipped because it changes from run to run.
        assertEquals("1 product=jira name=issue_created_", fields[3] + " " + fields[4] + " " + fields[5]);
    }

    @Test
    public void lostConnectionShowsInStatusAndIsReopened() throws Exception
    {
        final int port = receiver.getLocalPort();
        // Closing the receiver first makes the first send fail to connect.
        receiver.close();
        final OpenTsdbEventHandler handler = new OpenTsdbEventHandler("localhost", port);

        handler.handle(event("s", "jira", "lost"));
        assertThat(handler.getStatus().get("status"), startsWith("Failed to send metrics"));

        // Rebinding the same port lets the next send reconnect; the lost event is never resent, so
        // the first line read is the found event's.
        receiver = new ServerSocket(port);
        receiver.setSoTimeout(5000);
        handler.handle(event("s", "jira", "found"));
        assertThat(nextLine(), startsWith("put analytics.event"));
        assertEquals("OK", handler.getStatus().get("status"));
    }
}
