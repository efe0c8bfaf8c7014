/*
 * Stand-in for the host's user type (not served): the user an issue or user event is about.
 */
package com.atlassian.jira.user;

public interface ApplicationUser
{
    String getName();
}
