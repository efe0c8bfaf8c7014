/*
 * Checks that ConfiguredEventSender sends each message over UDP to every configured target, and
 * that ConfigProxy lets an admin replace and read those targets. Targets are loopback sockets on
 * ports the OS picks. Each received datagram is deserialized and compared with the sent message.
 */
package com.atlassian.analytics.event.config

import java.net.{DatagramPacket, DatagramSocket, InetAddress}
import javax.servlet.http.HttpServletRequest

import com.atlassian.analytics.EventMessage
import com.atlassian.analytics.event.serialization.EventDeserializer
import com.atlassian.sal.api.user.UserManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.springframework.mock.web.MockHttpServletRequest

class ConfiguredEventSenderTest {

  private val sender = new ConfiguredEventSender

  private val users = new UserManager {
    def getRemoteUsername(request: HttpServletRequest): String = request.getRemoteUser
    def isSystemAdmin(username: String): Boolean = username == "admin"
  }

  private def requestBy(user: String) = {
    val request = new MockHttpServletRequest
    request.setRemoteUser(user)
    request
  }

  /**
   * The 65536-byte buffer covers any UDP datagram. The 5-second timeout makes a lost packet fail
   * the test instead of hanging it.
   */
  private def receive(socket: DatagramSocket): EventMessage = {
    val packet = new DatagramPacket(new Array[Byte](65536), 65536)
    socket.setSoTimeout(5000)
    socket.receive(packet)
    new EventDeserializer().deserialize(packet.getData)
  }

  @Test
  def sendsMessageToEveryTarget(): Unit = {
    // Port 0 asks the OS for a free port, which getLocalPort then reports for the target list.
    val first = new DatagramSocket(0, InetAddress.getLoopbackAddress)
    val second = new DatagramSocket(0, InetAddress.getLoopbackAddress)
    sender.targets = Seq((InetAddress.getLoopbackAddress, first.getLocalPort), (InetAddress.getLoopbackAddress, second.getLocalPort))
    val message = EventMessage.newBuilder.setName("page.viewed").setProduct("wiki").build

    sender.send(message)

    assertEquals(message, receive(first))
    assertEquals(message, receive(second))
    sender.destroy()
  }

  @Test
  def adminReplacesAndReadsTargetsThroughConfigProxy(): Unit = {
    val proxy = new ConfigProxy(sender, users)

    // The trailing newline leaves an empty last line, and the request must still succeed with 204
    // No Content and two targets.
    assertEquals(204, proxy.putTargets(requestBy("admin"), "localhost:19876\nlocalhost:19877\n").getStatus)

    assertEquals(Seq(19876, 19877), sender.targets.map(_._2))
    // The GET joins the targets with newlines and no trailing one, writing each host as the name
    // given.
    assertEquals("localhost:19876\nlocalhost:19877", proxy.getTargets(requestBy("admin")).getEntity)
  }
}
