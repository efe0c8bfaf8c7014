/*
 * Exposes ConfigResource at the root JAX-RS path, built on the target store and user manager
 * passed in.
 */
package com.atlassian.analytics.forwarding

import com.atlassian.analytics.configservers.{TargetStore, ConfigResource}
import javax.ws.rs.Path
import com.atlassian.sal.api.user.UserManager

@Path("")
class ForwardingResourceProxy(targetStore: TargetStore, userManager: UserManager) extends ConfigResource(targetStore, userManager) {}
