package com.atlassian.analytics.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that checks whether or not this host's UDP interfaces dropped any packets.
 */
final class UdpDropDetectThread extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(UdpDropDetectThread.class);

    // command whose output is parsed for UDP drop counts
    private static final String cmd = "netstat -s";
    // a UDP drop line is a count followed by either "packet receive errors" or "dropped due to full"
    private static final Pattern dropsString = Pattern.compile("^\\s*(\\d+)\\s+(?:dropped due to full|packet receive errors)");
    /**
     * Holds the total from the last successful check; it is 0 until the first check ends and when
     * the first check fails.
     */
    private final AtomicLong lastDrops = new AtomicLong();

    public UdpDropDetectThread() {
        super("udp-drop-check");
    }

    public long getDroppedCount()
    {
        return lastDrops.get();
    }

    /**
     * Returns the count from the last matching line in the UDP section, or null if none matches or
     * reading fails before a match.
     */
    public Long getDroppedCount(BufferedReader buf)
    {
        String line;
        Long drops = null;
        boolean inUdp = false;
        try {
            // only lines under a "udp:" header count, so keep track of the section as we walk the output
            while((line = buf.readLine()) != null)
            {
                // a new section heading ends the UDP section
                if (inUdp && line.matches("^\\S*:")) {
                    inUdp = false;
                }

                // if we hit the UDP header, enter the UDP section
                if (line.matches("^[uU]dp:")) {
                    inUdp = true;
                }
                // now check for number of drops
                if (inUdp) {
                    Matcher isDrops = dropsString.matcher(line);

                    if (isDrops.find()) {
                        // A later match overwrites an earlier one; the counts are not added
                        // together.
                        drops = Long.parseLong(isDrops.group(1));
                    }
                }
            }
        } catch (Exception e) {
            log.error("Got exception reading UDP drop text, {}", e);
        }
        return drops;
    }

    /**
     * Gets the number of dropped datagrams.
     * @return <code>Long</code> number of datagrams dropped, or null if we couldn't tell.
     */
    public Long checkDrops()
    {
        Long drops = null;
        Runtime run = Runtime.getRuntime();
        Process pr;
        try {
            // Relies on a "netstat" executable on the PATH; a failure to start it is logged and
            // null is returned.
            pr = run.exec(cmd);
            BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));

            drops = getDroppedCount(buf);

            // wait for the process to exit
            pr.waitFor();

            if (drops == null) {
                log.error("Found no UDP drops information in command output");
            }
        } catch (Exception e) {
            log.error("Got exception checking for UDP drops, {}", e);
        }
        return drops;
    }

    @Override
    public void run()
    {
        try {
            // initial load of the drop count
            Long drops = checkDrops();
            lastDrops.set(drops != null ? drops : 0);
            log.info("Monitoring UDP drops every hour, had {} at start", lastDrops.get());

            // loop forever, until the thread is interrupted
            while (true) {
                // 60 * 60000 ms is one hour.
                sleep(60 * 60000); // check every hour
                Long newDrops = checkDrops();
                if (newDrops != null) {
                    // netstat reports totals since boot, so the difference from the last total is
                    // the number of new drops.
                    if ((newDrops - lastDrops.get()) > 0) {
                        log.warn("There were {} UDP packets dropped in the last hour, overall {} dropped", newDrops - lastDrops.get(), newDrops);
                    } else {
                        log.info("No UDP packets dropped in the last hour, overall {} dropped", newDrops);
                    }
                }
                // A failed check keeps the last baseline.
                lastDrops.set(newDrops != null ? newDrops : lastDrops.get());
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
