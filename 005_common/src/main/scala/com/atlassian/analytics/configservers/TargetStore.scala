package com.atlassian.analytics.configservers

import java.net.InetAddress

/**
 * The servers that events go to, as address and UDP port; they can be read and replaced.
 */
trait TargetStore {
  def targets: Seq[(InetAddress, Int)]

  def targets_=(targets: Seq[(InetAddress, Int)]): Unit
}
