/*
 * Stand-in for the host's user event listener type (not served): the callbacks the host makes for
 * user account events.
 */
package com.atlassian.jira.event.user;

public interface UserEventListener
{
    void userSignup(UserEvent event);

    void userCannotChangePassword(UserEvent event);

    void userCreated(UserEvent event);

    void userForgotPassword(UserEvent event);

    void userForgotUsername(UserEvent event);
}
