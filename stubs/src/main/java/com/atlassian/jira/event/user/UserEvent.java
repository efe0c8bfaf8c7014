/*
 * Stand-in for the host's user event (not served): an event about a user account.
 */
package com.atlassian.jira.event.user;

import com.atlassian.jira.event.JiraEvent;
import com.atlassian.jira.user.ApplicationUser;

public class UserEvent extends JiraEvent
{
    private final ApplicationUser user;

    public UserEvent(ApplicationUser user)
    {
        this.user = user;
    }

    public ApplicationUser getUser()
    {
        return user;
    }
}
