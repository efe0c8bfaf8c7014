package com.atlassian.analytics.event.config

import java.net.InetAddress

import org.springframework.beans.factory.DisposableBean

import com.atlassian.analytics.EventMessage
import com.atlassian.analytics.configservers.TargetStore
import com.atlassian.analytics.event.transport.UDPSender

/**
 * The Configured Event sender both stores the target configurations and sends out the events to those targets
 */
class ConfiguredEventSender extends EventSender with TargetStore with DisposableBean {

  private val sender: UDPSender = new UDPSender
  /**
   * Volatile so a send on another thread sees the latest assigned list; each send iterates one
   * unchanging snapshot.
   */
  @volatile var cachedTargets: Seq[(InetAddress, Int)] = Nil

  def targets_=(_targets: Seq[(InetAddress, Int)]): Unit = {
    // Copied to a List so later changes to a mutable caller sequence cannot alter the stored
    // targets.
    cachedTargets = _targets.toList
  }

  def targets = cachedTargets

  /**
   * With no targets configured, nothing is sent.
   */
  def send(message: EventMessage) {
    cachedTargets foreach {target =>
      sender.send(message, target._1, target._2)
    }
  }

  def destroy() = sender.shutdown()
}
