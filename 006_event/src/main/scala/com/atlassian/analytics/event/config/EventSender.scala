/*
 * Contract for anything that delivers an EventMessage, returning nothing to callers.
 */
package com.atlassian.analytics.event.config

import com.atlassian.analytics.EventMessage

trait EventSender {
  def send(message: EventMessage): Unit
}
