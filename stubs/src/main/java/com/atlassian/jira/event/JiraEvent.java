/*
 * Stand-in for the host's event base class (not served): what every issue and user event is.
 */
package com.atlassian.jira.event;

public abstract class JiraEvent
{
}
