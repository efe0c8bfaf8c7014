/*
 * Stand-in for the host's record of the user behind the current thread (not served); the host
 * sets it for each request.
 */
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal
{
    private static final ThreadLocal<String> USERNAME = new ThreadLocal<String>();

    public static String getUsername()
    {
        return USERNAME.get();
    }

    public static void setUsername(String username)
    {
        USERNAME.set(username);
    }
}
