/*
 * Carries an exception's simple class name and message as an XML error element, used as a REST
 * error response body.
 */
package com.atlassian.analytics.common.rest

import javax.xml.bind.annotation.{XmlAccessType, XmlAccessorType, XmlRootElement}

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "error")
class ErrorEntity(val exceptionClass: String, val message: String) {
}

object ErrorEntity {
  def apply(e: Exception) = new ErrorEntity(e.getClass.getSimpleName, e.getMessage)
}
