/*
 * Stand-in for the host's issue event (not served): an event about an issue, made by a user.
 */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.event.JiraEvent;
import com.atlassian.jira.user.ApplicationUser;

public class IssueEvent extends JiraEvent
{
    private final ApplicationUser user;

    public IssueEvent(ApplicationUser user)
    {
        this.user = user;
    }

    public ApplicationUser getUser()
    {
        return user;
    }
}
