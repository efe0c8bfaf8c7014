/*
 * Wraps a Guava computing map, built from f via the implicit conversion, as a Scala concurrent
 * map.
 */
package com.atlassian.analytics.common

import collection.mutable.ConcurrentMap
import com.google.common.collect.MapMaker
import GuavaConversions._
import collection.JavaConverters._

object MapUtil {
  def computingMap[A, B](f: A => B): ConcurrentMap[A, B] = {
    new MapMaker().makeComputingMap[A, B](f).asScala
  }
}
