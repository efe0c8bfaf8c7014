package com.atlassian.analytics.server

import com.atlassian.analytics.EventMessage

/**
 * An event that carries one event message as its source.
 */
class SimpleEvent(source: EventMessage) extends Event {
  def getSource: EventMessage = source
}
