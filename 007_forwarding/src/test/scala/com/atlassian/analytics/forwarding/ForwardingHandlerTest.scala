/*
 * Checks that ForwardingHandler sends an event's source message to every target in a
 * CachingTargetStore. Those targets are set as text through the admin-only
 * ForwardingResourceProxy. The store instance is shared: the proxy writes it and the handler reads
 * it.
 */
package com.atlassian.analytics.forwarding

import java.net.{DatagramPacket, DatagramSocket, InetAddress}
import javax.servlet.http.HttpServletRequest

import com.atlassian.analytics.EventMessage
import com.atlassian.analytics.event.serialization.EventDeserializer
import com.atlassian.analytics.server.SimpleEvent
import com.atlassian.sal.api.user.UserManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.springframework.mock.web.MockHttpServletRequest

class ForwardingHandlerTest {

  /**
   * The same store is handed to the proxy and, later, to the handler, so targets set over the
   * resource are the ones forwarded to.
   */
  private val store = new CachingTargetStore
  private val proxy = new ForwardingResourceProxy(store, new UserManager {
    def getRemoteUsername(request: HttpServletRequest): String = request.getRemoteUser
    def isSystemAdmin(username: String): Boolean = username == "admin"
  })
  private val message = EventMessage.newBuilder.setName("forwarded").setProduct("jira").build

  private def requestBy(user: String) = {
    val request = new MockHttpServletRequest
    request.setRemoteUser(user)
    request
  }

  private def receive(socket: DatagramSocket): EventMessage = {
    val packet = new DatagramPacket(new Array[Byte](65536), 65536)
    socket.receive(packet)
    new EventDeserializer().deserialize(packet.getData)
  }

  @Test
  def forwardsToEveryTargetSetThroughResource(): Unit = {
    val first = new DatagramSocket(0, InetAddress.getLoopbackAddress)
    val second = new DatagramSocket(0, InetAddress.getLoopbackAddress)
    first.setSoTimeout(5000)
    second.setSoTimeout(5000)
    // The body has no trailing newline. The PUT must answer 204, and the GET must return the same
    // text.
    assertEquals(204, proxy.putTargets(requestBy("admin"), "localhost:" + first.getLocalPort + "\nlocalhost:" + second.getLocalPort).getStatus)
    assertEquals("localhost:" + first.getLocalPort + "\nlocalhost:" + second.getLocalPort, proxy.getTargets(requestBy("admin")).getEntity)

    // The handler is built after the targets are set. It unwraps the SimpleEvent's source message
    // and sends it to each target.
    new ForwardingHandler(store).handle(new SimpleEvent(message))

    // Both sockets, given 5-second timeouts above, must get a message equal to the one sent.
    assertEquals(message, receive(first))
    assertEquals(message, receive(second))
  }
}
