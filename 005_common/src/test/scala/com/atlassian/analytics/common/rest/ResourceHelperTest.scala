/*
 * Tests ResourceHelper's admin guard and its error wrapper, plus the Guava function conversion
 * from GuavaConversions. The helper under test is an anonymous subclass whose UserManager treats
 * only "admin" as a system admin, and requests are mock requests carrying that remote user.
 */
package com.atlassian.analytics.common.rest

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import com.atlassian.analytics.common.GuavaConversions._
import com.atlassian.sal.api.user.UserManager
import com.google.common.base.Function
import org.junit.Assert.assertEquals
import org.junit.Test
import org.springframework.mock.web.MockHttpServletRequest

class ResourceHelperTest {

  private val helper = new ResourceHelper {
    val userManager: UserManager = new UserManager {
      def getRemoteUsername(request: HttpServletRequest): String = request.getRemoteUser
      def isSystemAdmin(username: String): Boolean = username == "admin"
    }
  }

  private def requestBy(user: String) = {
    val request = new MockHttpServletRequest
    request.setRemoteUser(user)
    request
  }

  @Test
  def asAdminRefusesAnonymousAndNonAdminRequests(): Unit = {
    // A request with no remote user is refused with the same 403 as a signed-in user who is not an
    // admin.
    assertEquals(403, helper.asAdmin(requestBy(null))(Response.ok("body").build).getStatus)
    assertEquals(403, helper.asAdmin(requestBy("user"))(Response.ok("body").build).getStatus)
  }

  @Test
  def asAdminAnswersAdminWithBody(): Unit = {
    // For the admin, asAdmin returns the response built by its block unchanged.
    assertEquals("body", helper.asAdmin(requestBy("admin"))(Response.ok("body").build).getEntity)
  }

  @Test
  def handlingErrorsTurnsExceptionIntoServerError(): Unit = {
    // The throw reaches handlingErrors before being run, so handlingErrors takes its argument by
    // name. The resulting 500 response holds an ErrorEntity with the exception's simple class name
    // and message.
    val response = helper.handlingErrors(throw new IllegalStateException("broken"))

    assertEquals(500, response.getStatus)
    val error = response.getEntity.asInstanceOf[ErrorEntity]
    assertEquals("IllegalStateException", error.exceptionClass)
    assertEquals("broken", error.message)
  }

  @Test
  def toGuavaTurnsScalaFunctionIntoGuavaFunction(): Unit = {
    // The lambda is typed as a Guava Function, so the imported GuavaConversions supplies the
    // conversion.
    val length: Function[String, Int] = (s: String) => s.length
    assertEquals(3, length.apply("abc"))
  }
}
