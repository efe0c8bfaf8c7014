/*
 * Watches the system's UDP receive-drop counter by running netstat -s, scanning the Udp section of
 * its output for the count, and comparing readings an hour apart. The first reading sets a
 * baseline, and each later successful reading is logged as new drops or none and becomes the next
 * baseline. The baseline is kept in an AtomicLong so other threads can read it through
 * getDroppedCount().
 */
package com.atlassian.analytics.server.thread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UdpDropDetectThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(UdpDropDetectThread.class);

    private static final String cmd = "netstat -s";
    /**
     * Matches count lines such as "  12 packet receive errors" and captures the leading number.
     */
    private static final Pattern dropsString = Pattern.compile("^\\s*(\\d+)\\s+(?:dropped due to full|packet receive errors)");

    private final AtomicLong lastDrops = new AtomicLong();

    public UdpDropDetectThread() {
        super("udp-drop-check");
        log.info("Starting UDP drop detection thread");
    }

    public long getDroppedCount() {
        return lastDrops.get();
    }

    /**
     * Sets inUdp on a line that is exactly Udp: or udp:, and clears it on the next header-style
     * line such as Tcp:. Inside that section each matching line overwrites drops, so the last one
     * wins: the lines Udp:, 3 packet receive errors, 5 packet receive errors, Tcp: return 5.
     * Returns null if no line matched, and a read error is logged with whatever was found so far
     * returned.
     */
    public Long getDroppedCount(BufferedReader buf)
    {
        Long drops = null;
        boolean inUdp = false;
        try {
            String line;
             while ((line = buf.readLine()) != null) {
                if (inUdp && line.matches("^\\S*:")) {
                    inUdp = false;
                 }
                 if (line.matches("^[uU]dp:")) {
                    inUdp = true;
                 }
                 if (inUdp) {
                    Matcher isDrops = dropsString.matcher(line);
                    if (isDrops.find()) {
                        drops = Long.parseLong(isDrops.group(1));
                    }
                 }
              }
         } catch (Exception e) {
            log.error("Got exception reading UDP drop text, {}", e);
         }
         return drops;
    }

    public Long checkDrops()
    {
        Long drops = null;
        Runtime run = Runtime.getRuntime();
        try {
            Process pr = run.exec(cmd);
            BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            // All of the output is read before waitFor, so netstat does not stall on a full output
            // pipe.
            drops = getDroppedCount(buf);
            pr.waitFor();
            if (drops == null)
                log.error("Found no UDP drops information in command output");
        }catch(Exception e){
            log.error("Got exception checking for UDP drops, {}", e);
        }
        return drops;
    }

    @Override
    public void run() {
        try {
            Long drops = checkDrops();
            // A failed first check records 0, so the next successful check reports all drops since
            // boot as new.
            lastDrops.set(drops != null ? drops : 0L);
            log.info("Monitoring UDP drops every hour, had {} at start", lastDrops.get());
            while (true) {
                Thread.sleep(60*60*1000); // check for drops every hour
                Long newDrops = checkDrops();
                if (newDrops != null) {
                    // With a baseline of 100 and a reading of 130 this warns of 30 drops. A
                    // reading at or below the baseline, as after a counter reset, logs no drops.
                    if ((newDrops - lastDrops.get()) > 0) {
                        log.warn("There were {} UDP packets dropped in the last hour, overall {} dropped", newDrops - lastDrops.get(), newDrops);
                    }
                    else {
                       log.info("No UDP packets dropped in the last hour, overall {} dropped", newDrops);
                    }
                }
                // A failed check keeps the old baseline, so the next successful difference covers
                // all the time since the last good reading.
                lastDrops.set(newDrops != null ? newDrops : lastDrops.get());
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
