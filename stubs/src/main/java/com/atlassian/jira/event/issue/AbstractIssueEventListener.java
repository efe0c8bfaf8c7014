/*
 * Stand-in for the host's issue listener base class (not served): one callback per kind of issue
 * event, each doing nothing until a listener overrides it, plus the listener's description.
 */
package com.atlassian.jira.event.issue;

import java.util.Map;

public abstract class AbstractIssueEventListener
{
    public void init(Map params)
    {
    }

    public String[] getAcceptedParams()
    {
        return new String[0];
    }

    public void issueAssigned(IssueEvent event)
    {
    }

    public void issueClosed(IssueEvent event)
    {
    }

    public void issueCreated(IssueEvent event)
    {
    }

    public void issueResolved(IssueEvent event)
    {
    }

    public void issueReopened(IssueEvent event)
    {
    }

    public void issueUpdated(IssueEvent event)
    {
    }

    public void issueCommented(IssueEvent event)
    {
    }

    public void issueDeleted(IssueEvent event)
    {
    }

    public void issueMoved(IssueEvent event)
    {
    }

    public void issueWorkLogged(IssueEvent event)
    {
    }

    public void issueGenericEvent(IssueEvent event)
    {
    }

    public void customEvent(IssueEvent event)
    {
    }

    public boolean isInternal()
    {
        return false;
    }

    public boolean isUnique()
    {
        return false;
    }

    public String getDescription()
    {
        return null;
    }
}
