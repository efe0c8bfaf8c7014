/*
 * Sends each handled event's message by UDP to every (address, port) pair the target store holds
 * at that moment, through one shared sender that Spring shuts down when the bean is destroyed.
 */
package com.atlassian.analytics.forwarding

import org.springframework.beans.factory.DisposableBean
import com.atlassian.analytics.server.plugin.EventHandler
import com.atlassian.analytics.server.{SimpleEvent, Event}
import com.atlassian.analytics.configservers.TargetStore
import com.atlassian.analytics.event.transport.UDPSender
import com.atlassian.analytics.EventMessage
import java.net.InetAddress

/**
 * A handler that can forward events to specified servers
 *
 */

class ForwardingHandler(targetStore : TargetStore) extends EventHandler with DisposableBean {

  private val sender = new UDPSender

  def handle(event: Event) {
      // An event that is not a SimpleEvent fails here with a ClassCastException, so nothing is
      // sent.
      val message : EventMessage = event.asInstanceOf[SimpleEvent].getSource
      targetStore.targets foreach (send(message, _))
  }

  private def send(message:EventMessage, target:(InetAddress, Int)) {
     sender.send(message, target._1, target._2)
  }

  // Provides a hook for Spring to cleanup resources
  def destroy() = sender.shutdown()
}
