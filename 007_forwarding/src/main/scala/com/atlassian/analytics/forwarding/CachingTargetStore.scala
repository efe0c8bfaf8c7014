package com.atlassian.analytics.forwarding

import com.atlassian.analytics.configservers.TargetStore
import java.net.InetAddress

/**
 * Store target servers in memory
 */

class CachingTargetStore extends TargetStore {

  /**
   * Starts empty, so nothing is forwarded until targets are assigned.
   */
  var targets : Seq[(InetAddress, Int)] = Nil

}
