/*
 * Builds immutable analytics events through setters that each return an updated copy, and converts
 * them implicitly into a mutable EventMessage.
 */
package com.atlassian.analytics.event

import com.atlassian.analytics.EventMessage

import scala.collection.JavaConverters._

case class Message(name: String, product: String, version: Option[String], server: Option[String] = None, user: Option[String] = None, properties: Option[Map[String, String]] = None) {

  def server(s: String): Message = copy(server = Some(s))

  def user(s: String): Message = copy(user = Some(s))

  /**
   * A key that is already present gets its value replaced; when properties was None, the map
   * starts out empty.
   */
  def property(k: String, v: String): Message = copy(properties = Some(props + (k -> v)))

  /**
   * With ++, the entries from m win on duplicate keys.
   */
  def properties(m: Map[String, String]): Message = copy(properties = Some(props ++ m))

  private def props: Map[String, String] = properties.getOrElse(Map.empty)

}

object Message extends Serializable {

  /**
   * Fields whose Option is None are never assigned, so they keep whatever EventMessage sets by
   * default.
   */
  implicit def toEventMessage(m: Message): EventMessage = {
    val r = new EventMessage
    r.name = m.name
    r.product = m.product
    m.version.map(version => r.version = version)
    m.server.map(server => r.server = server)
    m.user.map(user => r.user = user)
    m.properties.map(p => r.properties = p.toMap[CharSequence, CharSequence].asJava)
    r
  }
}
