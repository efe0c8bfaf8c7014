/*
 * Example program that plays the host applications' part against a running event server at the
 * HOST:PORT given as arguments. It sets targets on a ConfiguredEventSender through ConfigProxy,
 * once as admin and once as a plain user. It then sends a Confluence page-view event and a Jira
 * issue-created event through that sender. Finally it sets targets on a separate forwarding store
 * and forwards one message. Statuses and the read-back targets are printed along the way.
 */
package com.atlassian.analytics.examples

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import javax.servlet.http.HttpServletRequest

import com.atlassian.analytics.EventMessage
import com.atlassian.analytics.event.config.{ConfigProxy, ConfiguredEventSender}
import com.atlassian.analytics.event.confluence.listener.{AnalyticsEventListener => ConfluenceListener}
import com.atlassian.analytics.event.confluence.serialization.ConfluenceEventSerializer
import com.atlassian.analytics.event.jira.{AnalyticsEventListener => JiraListener}
import com.atlassian.analytics.forwarding.{CachingTargetStore, ForwardingHandler, ForwardingResourceProxy}
import com.atlassian.analytics.server.SimpleEvent
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal
import com.atlassian.event.Event
import com.atlassian.event.api.EventPublisher
import com.atlassian.jira.event.issue.IssueEvent
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.sal.api.user.UserManager

/**
 * A minimal Confluence event whose only property is its title.
 */
class PageViewedEvent(source: AnyRef, title: String) extends Event(source) {
  def getTitle: String = title
}

/**
 * The plug-ins' example: PluginHosts HOST PORT. It does the hosts' part and sends three events to
 * HOST:PORT, the event server's UDP port.
 */
object PluginHosts {

  /**
   * Only "admin" counts as a system admin, so the "user" PUT below is expected to be refused.
   */
  private val users = new UserManager {
    def getRemoteUsername(request: HttpServletRequest): String = request.getRemoteUser
    def isSystemAdmin(username: String): Boolean = username == "admin"
  }

  /** A request made by the given user, as the host would hand it to a resource. */
  private def requestBy(user: String): HttpServletRequest =
    // The proxy answers getRemoteUser with the given user and returns null from every other
    // method. It only works where the resource calls no method with a primitive return type, since
    // returning null there throws.
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[HttpServletRequest]), new InvocationHandler {
      def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = if (method.getName == "getRemoteUser") user else null
    }).asInstanceOf[HttpServletRequest]

  def main(args: Array[String]): Unit = {
    // Both arguments are needed. With fewer than two, indexing throws before anything is sent.
    val target = args(0) + ":" + args(1)

    val sender = new ConfiguredEventSender
    val config = new ConfigProxy(sender, users)
    println("PUT targets as admin: " + config.putTargets(requestBy("admin"), target).getStatus)
    // The refused request leaves the targets set by the admin PUT in place.
    println("PUT targets as user: " + config.putTargets(requestBy("user"), target).getStatus)
    println("GET targets: " + config.getTargets(requestBy("admin")).getEntity)

    val publisher = new EventPublisher
    val listener = new ConfluenceListener(publisher, new ConfluenceEventSerializer(new ApplicationProperties {
      def getBaseUrl = "http://wiki.example.com/wiki"
    }), sender)
    // Registered before publishing and destroyed right after, so only this one page view is sent.
    listener.afterPropertiesSet()
    // The Confluence message's user is read from this thread-local name.
    AuthenticatedUserThreadLocal.setUsername("admin")
    publisher.publish(new PageViewedEvent(this, "Home"))
    listener.destroy()

    // The Jira listener reuses the same sender, so its message goes to the targets already set.
    new JiraListener(sender).issueCreated(new IssueEvent(new ApplicationUser {
      def getName = "bob"
    }))

    // The forwarding store is separate from the sender and starts without targets, so it needs its
    // own PUT.
    val store = new CachingTargetStore
    println("PUT forwarding targets as admin: " + new ForwardingResourceProxy(store, users).putTargets(requestBy("admin"), target).getStatus)
    val forwarding = new ForwardingHandler(store)
    forwarding.handle(new SimpleEvent(EventMessage.newBuilder.setName("forwarded.event").setProduct("example").build))

    // Both are destroyed last, after every send has been made.
    forwarding.destroy()
    sender.destroy()
  }
}
