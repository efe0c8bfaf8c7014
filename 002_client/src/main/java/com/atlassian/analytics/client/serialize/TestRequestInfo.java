/*
 * Unit tests for the static helpers in RequestInfo, each run against a Mockito mock
 * HttpServletRequest. The source-IP tests cover three cases: no X-FORWARDED-FOR header, which
 * falls back to the remote address; a single address; and a comma-separated list, where the first
 * entry is expected. The path tests cover finding the __atl_path cookie among other cookies, and
 * null for an empty cookie array.
 */
package com.atlassian.analytics.client.serialize;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.MethodRule;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;

import static com.atlassian.analytics.client.serialize.RequestInfo.extractAtlPath;
import static com.atlassian.analytics.client.serialize.RequestInfo.extractSourceIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.when;

public class TestRequestInfo {

    @Rule
    public final MethodRule mockitoRule = MockitoJUnit.rule();

    @Mock
    private HttpServletRequest mockHttpRequest;

    @Test
    public void testExtractSourceIPNoAddress() {
        when(mockHttpRequest.getRemoteAddr()).thenReturn("127.0.0.1");
        when(mockHttpRequest.getHeader("X-FORWARDED-FOR")).thenReturn(null);

        String sourceIP = extractSourceIP(mockHttpRequest);
        assertEquals("127.0.0.1", sourceIP);
    }

    @Test
    public void testExtractSourceIPSingleAddress() {

        // getRemoteAddr is not stubbed here, so the mock returns null, and passing shows the
        // header value wins when present.
        when(mockHttpRequest.getHeader("X-FORWARDED-FOR")).thenReturn("127.0.0.1");

        String sourceIP = extractSourceIP(mockHttpRequest);
        assertEquals("127.0.0.1", sourceIP);
    }

    @Test
    public void testExtractSourceIPMultipleAddresses() {

        // The second address and the trailing space must both be dropped, leaving only the first
        // entry.
        when(mockHttpRequest.getHeader("X-FORWARDED-FOR")).thenReturn("127.0.0.1, 192.168.1.1 ");

        String sourceIP = extractSourceIP(mockHttpRequest);
        assertEquals("127.0.0.1", sourceIP);
    }

    @Test
    public void testExtractAtlPathCookie() {

        when(mockHttpRequest.getCookies()).thenReturn(getTestCookies());

        String atlPath = extractAtlPath(mockHttpRequest);
        assertEquals("172.24.36.105.1383601385014650", atlPath);

    }

    @Test
    public void testExtractAtlPathNoCookies() {

        when(mockHttpRequest.getCookies()).thenReturn(new Cookie[0]);

        String atlPath = extractAtlPath(mockHttpRequest);
        assertNull(atlPath);

    }

    /**
     * The wanted cookie sits between two others, so the lookup must skip a non-matching name
     * before finding it.
     */
    private Cookie[] getTestCookies() {
        Cookie[] cookies = new Cookie[3];
        cookies[0] = new Cookie("cookie1", "foo");
        cookies[1] = new Cookie("__atl_path", "172.24.36.105.1383601385014650");
        cookies[2] = new Cookie("cookie2", "bar");
        return cookies;
    }

}
