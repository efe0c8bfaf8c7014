/*
 * Implicitly wraps a Scala function as a Guava Function delegating apply.
 */
package com.atlassian.analytics.common

import com.google.common.base.Function

object GuavaConversions {
  implicit def toGuava[X, Y](f: (X => Y)): Function[X, Y] = new Function[X, Y]() {
    def apply(x: X): Y = f(x)
  }
}
