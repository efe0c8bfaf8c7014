/*
 * Checks that the Confluence and Jira listeners turn host events into event messages. The messages
 * go through a ConfiguredEventSender aimed at one loopback UDP socket. Each test reads the
 * datagrams back, deserializes them, and compares name, server, user and properties. The
 * Confluence test also shows that once destroyed, a listener stops sending.
 */
package com.atlassian.analytics.event.listener

import java.net.{DatagramPacket, DatagramSocket, InetAddress, SocketTimeoutException}
import java.util.Date

import com.atlassian.analytics.EventMessage
import com.atlassian.analytics.event.config.ConfiguredEventSender
import com.atlassian.analytics.event.confluence.listener.{AnalyticsEventListener => ConfluenceListener}
import com.atlassian.analytics.event.confluence.serialization.ConfluenceEventSerializer
import com.atlassian.analytics.event.jira.{AnalyticsEventListener => JiraListener}
import com.atlassian.analytics.event.serialization.EventDeserializer
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal
import com.atlassian.core.bean.EntityObject
import com.atlassian.event.Event
import com.atlassian.event.api.EventPublisher
import com.atlassian.jira.event.issue.IssueEvent
import com.atlassian.jira.event.user.UserEvent
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.sal.api.ApplicationProperties
import org.junit.Assert.{assertEquals, assertNull}
import org.junit.{After, Test}

/**
 * Its getters are what appear as the message's properties: the title as is, the date as epoch
 * milliseconds, and the page as its id.
 */
class PageViewedEvent(source: AnyRef, title: String, viewed: Date, page: EntityObject) extends Event(source) {
  def getTitle: String = title
  def getViewed: Date = viewed
  def getPage: EntityObject = page
}

class ListenersTest {

  /**
   * Each test instance owns one socket and one sender aimed at it. The close method after each
   * test releases both.
   */
  private val target = new DatagramSocket(0, InetAddress.getLoopbackAddress)
  target.setSoTimeout(5000)
  private val sender = new ConfiguredEventSender
  sender.targets = Seq((InetAddress.getLoopbackAddress, target.getLocalPort))

  @After
  def close(): Unit = {
    sender.destroy()
    target.close()
  }

  private def receive(): EventMessage = {
    val packet = new DatagramPacket(new Array[Byte](65536), 65536)
    target.receive(packet)
    new EventDeserializer().deserialize(packet.getData)
  }

  @Test
  def confluenceListenerSendsPublishedEventsUntilDestroyed(): Unit = {
    val publisher = new EventPublisher
    val serializer = new ConfluenceEventSerializer(new ApplicationProperties {
      def getBaseUrl = "http://wiki.example.com:8090/wiki"
    })
    val listener = new ConfluenceListener(publisher, serializer, sender)
    // Called before publishing, so the listener receives the event. Calling destroy later must
    // stop it.
    listener.afterPropertiesSet()
    // The message's user comes from this thread-local name.
    AuthenticatedUserThreadLocal.setUsername("alice")
    val page = new EntityObject
    page.setId(42L)

    publisher.publish(new PageViewedEvent(this, "Home", new Date(1000L), page))

    val message = receive()
    // Only the host of the base URL is kept. The port 8090 and the path /wiki are dropped.
    assertEquals("wiki.example.com", message.getServer.toString)
    assertEquals("pageviewed", message.getName.toString)
    assertEquals("alice", message.getUser.toString)
    val properties = new java.util.HashMap[String, String]
    // Names, users and properties come back as character sequences. They are turned into Strings
    // with toString so they compare equal to plain Strings.
    message.getProperties.forEach((k, v) => properties.put(k.toString, v.toString))
    assertEquals(java.util.Map.of("title", "Home", "viewed", "1000", "page", "42"), properties)

    listener.destroy()
    publisher.publish(new PageViewedEvent(this, "Away", new Date, page))
    // A short timeout suffices for the negative check. A SocketTimeoutException means nothing
    // arrived, which is the expected outcome.
    target.setSoTimeout(500)
    try {
      receive()
      // Thrown outside the catch for SocketTimeoutException, so it fails the test if a datagram
      // did arrive.
      throw new AssertionError("a destroyed listener still sent an event")
    } catch {
      case _: SocketTimeoutException =>
    }
  }

  @Test
  def jiraListenerSendsIssueAndUserEventsWithUserName(): Unit = {
    val listener = new JiraListener(sender)
    val bob = new ApplicationUser {
      def getName = "bob"
    }

    // Each message name follows the listener method called: issueCreated gives "issuecreated" and
    // userCreated gives "usercreated", whatever the event class.
    listener.issueCreated(new IssueEvent(bob))
    listener.userCreated(new UserEvent(bob))
    // An event with a null user must still send, with a null user field.
    listener.issueCommented(new IssueEvent(null))

    // The three messages are read back in the order they were sent.
    val issue = receive()
    assertEquals("issuecreated", issue.getName.toString)
    assertEquals("bob", issue.getUser.toString)
    val user = receive()
    assertEquals("usercreated", user.getName.toString)
    assertEquals("bob", user.getUser.toString)
    val anonymous = receive()
    assertEquals("issuecommented", anonymous.getName.toString)
    assertNull(anonymous.getUser)
  }
}
