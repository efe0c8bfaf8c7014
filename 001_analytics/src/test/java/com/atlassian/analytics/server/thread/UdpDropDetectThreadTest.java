/*
 * Feeds getDroppedCount a fixed netstat-style report and checks that it picks the packet receive
 * errors of the Udp section, 35, over the Ip figure 7 and the UdpLite figure 3, and that it gives
 * null when there is no Udp section.
 */
package com.atlassian.analytics.server.thread;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class UdpDropDetectThreadTest
{
    private static final String NETSTAT = String.join("\n",
            "Ip:",
            "    Forwarding: 2",
            "    7 packet receive errors",
            "Udp:",
            "    1024 packets received",
            "    12 packets to unknown port received",
            "    35 packet receive errors",
            "    900 packets sent",
            "UdpLite:",
            "    3 packet receive errors",
            "TcpExt:",
            "    5 dropped due to full socket");

    @Test
    public void readsReceiveErrorsOfUdpSectionOnly()
    {
        assertEquals(Long.valueOf(35),
                new UdpDropDetectThread().getDroppedCount(new BufferedReader(new StringReader(NETSTAT))));
    }

    @Test
    public void givesNullWithoutUdpSection()
    {
        // Receive errors under Ip alone do not count.
        assertNull(new UdpDropDetectThread().getDroppedCount(new BufferedReader(new StringReader("Ip:\n    7 packet receive errors\n"))));
    }

    @Test
    public void checkDropsReadsNetstatOfThisMachine()
    {
        // The result depends on the machine running the tests, so only a non-null value is
        // asserted.
        assertNotNull(new UdpDropDetectThread().checkDrops());
    }
}
