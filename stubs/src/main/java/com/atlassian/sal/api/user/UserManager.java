/*
 * Stand-in for the host's user manager (not served): who made a request, and whether that user
 * is a system administrator. The host hands its implementation to the plug-in.
 */
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager
{
    /** The name of the user who made the request, or null for an anonymous request. */
    String getRemoteUsername(HttpServletRequest request);

    boolean isSystemAdmin(String username);
}
