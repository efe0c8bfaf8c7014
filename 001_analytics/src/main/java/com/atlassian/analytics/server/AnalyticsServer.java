/*
 * Starts three worker threads once Spring has built this bean: the socket listener, then the event
 * processor, then the UDP drop detector. The constructor only stores them, so nothing runs until
 * Spring's initialisation callback fires.
 */
package com.atlassian.analytics.server;

import com.atlassian.analytics.server.thread.EventProcessingThread;
import com.atlassian.analytics.server.thread.SocketListenerThread;
import com.atlassian.analytics.server.thread.UdpDropDetectThread;

import org.springframework.beans.factory.InitializingBean;

public class AnalyticsServer implements InitializingBean
{
  private final SocketListenerThread socketListenerThread;
  private final EventProcessingThread eventProcessingThread;
  private final UdpDropDetectThread udpDropDetectThread;

  public AnalyticsServer(SocketListenerThread socketListenerThread, EventProcessingThread eventProcessingThread,
      UdpDropDetectThread udpDropDetectThread)
  {
    this.socketListenerThread  = socketListenerThread;
    this.eventProcessingThread = eventProcessingThread;
    this.udpDropDetectThread   = udpDropDetectThread;
  }

  /**
   * Spring calls this once, after construction and property injection, so the threads start as
   * part of context start-up rather than when the object is created.
   */
  @Override
  public void afterPropertiesSet() throws Exception
  {
    start();
  }

  private void start() throws Exception
  {
    socketListenerThread.start();
    eventProcessingThread.start();
    udpDropDetectThread.start();
  }
}
