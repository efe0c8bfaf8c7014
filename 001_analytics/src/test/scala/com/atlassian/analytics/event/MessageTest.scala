/*
 * Checks that a Message built by chained calls becomes an EventMessage through an implicit
 * conversion when assigned to that type, and that each field set survives.
 */
package com.atlassian.analytics.event

import com.atlassian.analytics.EventMessage
import org.junit.Assert.{assertEquals, assertNull}
import org.junit.Test

class MessageTest {

  @Test
  def buildsEventMessageThroughImplicitConversion(): Unit = {
    val message: EventMessage = Message("page.viewed", "wiki", Some("7.1"))
      .server("wiki.example")
      .property("space", "DEV")
      .properties(Map("space" -> "OPS", "page" -> "42"))

    assertEquals("page.viewed", message.getName)
    assertEquals("wiki", message.getProduct)
    assertEquals("7.1", message.getVersion)
    assertEquals("wiki.example", message.getServer)
    assertNull(message.getUser)
    // The same key is set by property and then by properties, and the later map wins, so "space"
    // reads OPS, not DEV.
    assertEquals("OPS", message.getProperties.get("space"))
    assertEquals("42", message.getProperties.get("page"))
  }
}
