/*
 * Turns each event into one or two Graphite metric paths: analytics.<product>.<name>, plus
 * analytics.hosts.<server>.<product>.<name> when the server is listed in the special-hosts file,
 * with whitespace in each segment replaced by underscores. With aggregation on, count adds 1 per
 * path in a concurrent map, and a daemon scheduler calls flush every minute to drain the map into
 * one batch of path, count and seconds lines for the LineSender. With aggregation off, count sends
 * one line with count 1 and the current epoch second at once. The Builder defaults aggregation to
 * on and reads the hosts file once at build time.
 */
package com.atlassian.analytics.metrics;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.handler.SimpleEventHandler;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Counts events by product and name, and for the servers in the special-hosts file also by server,
 * and reports the counts to Graphite's plaintext port: once a minute, or each event at once when
 * aggregation is off.
 */
public class GraphiteEventHandler implements SimpleEventHandler
{
    private final LineSender sender;
    private final boolean aggregationEnabled;
    private final Set<String> specialHosts;
    private final Map<String, Long> counts = new ConcurrentHashMap<String, Long>();

    private GraphiteEventHandler(Builder builder) throws IOException
    {
        this.sender = new LineSender(builder.host, builder.port);
        this.aggregationEnabled = builder.aggregationEnabled;
        // Each line of the file is one host name, matched exactly against the event's server text;
        // a null path means no server gets per-host metrics, and an unreadable file makes build
        // throw IOException.
        this.specialHosts = builder.specialHostsFilePath == null ? ImmutableSet.<String>of()
                : ImmutableSet.copyOf(Files.readAllLines(Paths.get(builder.specialHostsFilePath), StandardCharsets.UTF_8));
        if (aggregationEnabled)
        {
            // A daemon thread, so the reporter never keeps the JVM alive; the first report runs
            // one minute after construction.
            final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread thread = new Thread(r, "graphite-reporter");
                thread.setDaemon(true);
                return thread;
            });
            scheduler.scheduleAtFixedRate(this::flush, 1, 1, TimeUnit.MINUTES);
        }
    }

    @Override
    public void handle(EventMessage event)
    {
        // For example, product wiki and name page viewed give wiki.page_viewed; a null product
        // becomes the text null through String.valueOf.
        final String metric = segment(event.getProduct()) + "." + segment(event.getName());
        count("analytics." + metric);
        // Dots in the server name are kept, so special.example adds two path segments, as in
        // analytics.hosts.special.example.jira.issue.created.
        if (event.getServer() != null && specialHosts.contains(event.getServer().toString()))
        {
            count("analytics.hosts." + segment(event.getServer()) + "." + metric);
        }
    }

    private void count(String path)
    {
        if (aggregationEnabled)
        {
            // merge inserts 1 for a new path or adds atomically to an existing count, so
            // concurrent handle calls each count.
            counts.merge(path, 1L, Long::sum);
        }
        else
        {
            sender.send(line(path, 1L, System.currentTimeMillis() / 1000));
        }
    }

    /**
     * Sends the counts gathered since the last report, all stamped with the time of this report.
     */
    void flush()
    {
        // Epoch seconds, the timestamp unit of Graphite's plaintext lines.
        final long now = System.currentTimeMillis() / 1000;
        final StringBuilder lines = new StringBuilder();
        for (String path : counts.keySet())
        {
            // remove returns the count and clears the entry in one step; a merge after it starts a
            // fresh entry for the next report.
            lines.append(line(path, counts.remove(path), now));
        }
        // An idle minute sends nothing and does not open a connection.
        if (lines.length() > 0)
        {
            sender.send(lines.toString());
        }
    }

    private static String line(String path, long count, long epochSeconds)
    {
        return path + " " + count + " " + epochSeconds + "\n";
    }

    private static String segment(CharSequence value)
    {
        // \s matches spaces, tabs and newlines, any of which would split a plaintext line into the
        // wrong fields.
        return String.valueOf(value).replaceAll("\\s", "_");
    }

    @Override
    public Map<String, String> getStatus()
    {
        return sender.getStatus();
    }

    @Override
    public String toString()
    {
        return "GraphiteEventHandler(" + sender + ")";
    }

    public static class Builder
    {
        private String host;
        private int port;
        private boolean aggregationEnabled = true;
        private String specialHostsFilePath;

        public Builder host(String host)
        {
            this.host = host;
            return this;
        }

        public Builder port(int port)
        {
            this.port = port;
            return this;
        }

        public Builder aggregationEnabled(boolean aggregationEnabled)
        {
            this.aggregationEnabled = aggregationEnabled;
            return this;
        }

        public Builder specialHostsFilePath(String specialHostsFilePath)
        {
            this.specialHostsFilePath = specialHostsFilePath;
            return this;
        }

        public GraphiteEventHandler build() throws IOException
        {
            return new GraphiteEventHandler(this);
        }
    }
}
