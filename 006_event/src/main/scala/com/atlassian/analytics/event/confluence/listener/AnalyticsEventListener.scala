/*
 * Bridges Confluence's event publisher to analytics: it registers itself once Spring has set it
 * up, turns each published event into an EventMessage through the serializer, and hands that
 * message to the sender.
 */
package com.atlassian.analytics.event.confluence.listener

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.DisposableBean
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal
import com.atlassian.event.api.{EventListener, EventPublisher}
import com.atlassian.event.Event
import com.atlassian.analytics.event.confluence.serialization.ConfluenceEventSerializer
import com.atlassian.analytics.event.config.EventSender

/**
 * Listens for events and forwards them to the right endpoints
 */
class AnalyticsEventListener(publisher: EventPublisher, serializer: ConfluenceEventSerializer, sender: EventSender)
  extends InitializingBean with DisposableBean {

  val logger = LoggerFactory.getLogger(classOf[AnalyticsEventListener])

  /**
   * Spring calls this after construction, so events arrive only from then until destroy
   * unregisters the listener on shutdown.
   */
  def afterPropertiesSet(): Unit = publisher.register(this)
  def destroy() = publisher.unregister(this)

  @EventListener
  def acceptEvent(event: Event) {
    try {
      sender.send(serializer.toMessage(event))
    } catch {
      // Any serialization or send failure is logged and swallowed here, so it never propagates
      // back to the publisher.
      case e: Exception => logger.error("Failed to send analytics event", e)
    }
  }

  def currentUser : String = AuthenticatedUserThreadLocal.getUsername

  def currentLanguage : String = "en-US"
}
