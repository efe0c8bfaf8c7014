/*
 * Guards REST handler bodies: asAdmin answers 403 unless the request's user is a system admin, and
 * only then runs the by-name body through handlingErrors, which turns any Exception into a 500
 * carrying an ErrorEntity.
 */
package com.atlassian.analytics.common.rest

import javax.ws.rs.core.Response
import com.atlassian.sal.api.user.UserManager
import javax.servlet.http.HttpServletRequest

trait ResourceHelper {
  def userManager: UserManager

  def asAdmin(request: HttpServletRequest)(f: => Response): Response = {
    val username = userManager.getRemoteUsername(request)
    if (username == null || !userManager.isSystemAdmin(username)) {
      Response.status(403).build
    } else {
      handlingErrors(f)
    }
  }

  def handlingErrors(f: => Response): Response = {
    try {
      f
    } catch {
      case e: Exception => Response.serverError().entity(ErrorEntity(e)).build()
    }
  }
}
