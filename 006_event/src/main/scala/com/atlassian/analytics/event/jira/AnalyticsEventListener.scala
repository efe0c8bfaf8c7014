/*
 * Feeds Jira issue and user events to analytics. Each listener callback names its event with a
 * fixed lowercase string and passes it to onEvent. onEvent builds an EventMessage that carries
 * only that name and the acting user's name. It then sends the message through the
 * ConfiguredEventSender to every cached target.
 */
package com.atlassian.analytics.event.jira

import java.util.{ Map => JMap }

import com.atlassian.analytics.EventMessage
import com.atlassian.analytics.event.config.ConfiguredEventSender
import com.atlassian.jira.event.JiraEvent
import com.atlassian.jira.event.issue.{ AbstractIssueEventListener, IssueEvent }
import com.atlassian.jira.event.user.{ UserEvent, UserEventListener }

class AnalyticsEventListener(sender: ConfiguredEventSender) extends AbstractIssueEventListener with UserEventListener {
  /**
   * Takes no configuration, because init ignores its parameters and no parameter names are
   * accepted.
   */
  override def init(params: JMap[_, _]) {}
  override def getAcceptedParams(): Array[String] = Array()

  override def issueAssigned(event: IssueEvent) { onEvent(event, "issueassigned") }
  override def issueClosed(event: IssueEvent) { onEvent(event, "issueclosed") }
  override def issueCreated(event: IssueEvent) { onEvent(event, "issuecreated") }
  override def issueResolved(event: IssueEvent) { onEvent(event, "issueresolved") }
  override def issueReopened(event: IssueEvent) { onEvent(event, "issuereopened") }
  override def issueUpdated(event: IssueEvent) { onEvent(event, "issueupdated") }
  override def issueCommented(event: IssueEvent) { onEvent(event, "issuecommented") }
  override def issueDeleted(event: IssueEvent) { onEvent(event, "issuedeleted") }
  override def issueMoved(event: IssueEvent) { onEvent(event, "issuemoved") }
  override def issueWorkLogged(event: IssueEvent) { onEvent(event, "issueworklogged") }
  override def issueGenericEvent(event: IssueEvent) { onEvent(event, "issuegenericevent") }
  override def customEvent(event: IssueEvent) { onEvent(event, "customevent") }

  /**
   * User events follow the same pattern, with names prefixed by user instead of issue.
   */
  def userSignup(event: UserEvent) { onEvent(event, "usersignup") }
  def userCannotChangePassword(event: UserEvent) { onEvent(event, "usercannotchangepassword") }
  def userCreated(event: UserEvent) { onEvent(event, "usercreated") }
  def userForgotPassword(event: UserEvent) { onEvent(event, "userforgotpassword") }
  def userForgotUsername(event: UserEvent) { onEvent(event, "userforgotusername") }

  private def onEvent(event: JiraEvent, name: String) {
    val msg = new EventMessage
    msg.name = name
    // Only IssueEvent and UserEvent reach here from the callbacks above, so the match covers every
    // call made.
    event match {
      // An issue event with no user yields a null user rather than failing.
      case ie: IssueEvent => msg.user = Option(ie.getUser).map(_.getName).orNull
      case ue: UserEvent => msg.user = ue.getUser.getName
    }
    sender.send(msg)
  }

  override def isInternal() = false
  override def isUnique() = false
  override def getDescription() = "Analytics Client"

}
