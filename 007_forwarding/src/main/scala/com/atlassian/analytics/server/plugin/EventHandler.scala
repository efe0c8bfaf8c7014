package com.atlassian.analytics.server.plugin

import com.atlassian.analytics.server.Event

/**
 * A plug-in that the server hands each event to.
 */
trait EventHandler {
  def handle(event: Event): Unit
}
