/*
 * Builds an EventMessage from a Confluence event with four parts: the host of the application's
 * base URL, a lowercase name taken from the event's class, the current thread's user, and a string
 * map of the event's bean properties.
 */
package com.atlassian.analytics.event.confluence.serialization

import java.net.URL
import java.util.Date

import com.atlassian.sal.api.ApplicationProperties

import org.apache.avro.util.Utf8

import org.apache.commons.beanutils.BeanMap
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal

import com.atlassian.core.bean.EntityObject
import com.atlassian.event.Event
import scala.collection.JavaConversions._
import com.atlassian.analytics.EventMessage

/**
 * Serializes confluence events
 */
class ConfluenceEventSerializer(appProperties: ApplicationProperties) {

  /**
   * Computed once at construction and only the host part is kept; a malformed base URL makes
   * construction fail.
   */
  private val server = new URL(appProperties.getBaseUrl).getHost()

  def toMessage(event: Event): EventMessage = {
    val ret = new EventMessage
    ret.server = server
    ret.name = serialString(extractName(event.getClass))
    // Read from the calling thread, so toMessage must run on the thread that raised the event to
    // capture its user.
    ret.user = AuthenticatedUserThreadLocal.getUsername
    ret.properties = extractEventProperties(event)
    ret
  }

  private def extractEventProperties(obj: Object): java.util.Map[CharSequence, CharSequence] = {
    val ret = new java.util.HashMap[CharSequence, CharSequence]
    val beanMap = new BeanMap(obj)
    beanMap.iterator.foreach(pair => {
      val key: String = pair._1.asInstanceOf[String]
      val value: Object = pair._2
      // Skips the class and source properties, and a null value adds no entry.
      if (key != "class" && key != "source") {
        extractPropertiesWithKey(ret, key, value)
      }
    })

    return ret;
  }

  private def extractPropertiesWithKey(ret: java.util.Map[CharSequence, CharSequence], key: String, obj: Object) {
    if (obj != null) {
      // Dates become epoch milliseconds, entity objects their id, and anything else its toString.
      if (obj.isInstanceOf[Date]) {
        ret.put(key, obj.asInstanceOf[Date].getTime().toString)
      } else if (obj.isInstanceOf[EntityObject]) {
        ret.put(key, obj.asInstanceOf[EntityObject].getId().toString)
      } else {
        ret.put(key, obj.toString)
      }
    }
  }

  private def serialString(s: String): CharSequence = if (s == null) null else new Utf8(s)

  private def extractName(clazz: Class[_]): String = {
    val className = clazz.getSimpleName;
    // Drops a trailing five-character Event suffix before lowercasing, so PageCreateEvent gives
    // pagecreate and Login gives login.
    return if (className.endsWith("Event"))
      className.substring(0, className.length() - 5).toLowerCase()
    else className.toLowerCase()
  }
}
