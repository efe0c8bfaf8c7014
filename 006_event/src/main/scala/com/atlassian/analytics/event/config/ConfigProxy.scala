/*
 * Exposes the inherited ConfigResource endpoints at the root REST path, backed by the target store
 * bean qualified as persistingTargetStore, and adds nothing of its own.
 */
package com.atlassian.analytics.event.config

import javax.ws.rs.Path
import org.springframework.beans.factory.annotation.Qualifier
import com.atlassian.analytics.configservers.ConfigResource
import com.atlassian.analytics.configservers.TargetStore
import com.atlassian.sal.api.user.UserManager

@Path("")
class ConfigProxy(@Qualifier("persistingTargetStore") targetStore: TargetStore, userManager: UserManager) extends ConfigResource(targetStore, userManager) {
}
