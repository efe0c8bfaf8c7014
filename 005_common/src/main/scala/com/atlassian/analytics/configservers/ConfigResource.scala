package com.atlassian.analytics.configservers

import java.net.InetAddress
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.{Context, MediaType, Response}
import javax.ws.rs.{Consumes, GET, PUT, Produces}

import com.atlassian.analytics.common.rest.ResourceHelper
import com.atlassian.sal.api.user.UserManager

/**
 * Lets an administrator read and replace the targets as text, one host:port a line.
 */
class ConfigResource(targetStore: TargetStore, val userManager: UserManager) extends ResourceHelper {

  @GET
  @Produces(Array(MediaType.TEXT_PLAIN))
  def getTargets(@Context request: HttpServletRequest): Response = asAdmin(request) {
    Response.ok(targetStore.targets.map { case (address, port) => address.getHostName + ":" + port }.mkString("\n")).build()
  }

  /**
   * A line that is not host:port with a numeric port, or whose host does not resolve, fails the
   * whole request and leaves the targets as they were.
   */
  @PUT
  @Consumes(Array(MediaType.TEXT_PLAIN))
  def putTargets(@Context request: HttpServletRequest, body: String): Response = asAdmin(request) {
    targetStore.targets = body.split("\n").map(_.trim).filter(_.nonEmpty).map(parseTarget).toList
    Response.noContent().build()
  }

  private def parseTarget(line: String): (InetAddress, Int) = {
    val colon = line.lastIndexOf(':')
    if (colon <= 0) throw new IllegalArgumentException("Expected host:port, got " + line)
    (InetAddress.getByName(line.substring(0, colon)), line.substring(colon + 1).toInt)
  }
}
