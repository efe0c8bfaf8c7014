/*
 * Spring configuration that creates one event queue shared by the socket listener thread and the
 * event processing thread, gives the processing thread the handlers from HandlerConfig, and
 * creates the UDP drop monitor.
 */
package com.atlassian.analytics.server.thread;

import com.atlassian.analytics.server.handler.HandlerConfig;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({HandlerConfig.class})
public class ThreadConfig {
    // Both values come from system properties read at class load, with defaults of 100000 queued
    // events and port 19876.
    private static final int EVENT_QUEUE_CAPACITY = Integer.getInteger("analytics.event.queue.capacity", 100000);
    private static final int ANALYTICS_PORT = Integer.getInteger("analytics.port", 19876);

    @Autowired
    private HandlerConfig handlerConfig;

    @Bean
    public BlockingEventQueue blockingEventQueue() {
        return new BlockingEventQueue(EVENT_QUEUE_CAPACITY);
    }

    @Bean
    public SocketListenerThread socketListenerThread() throws Exception {
        // Because the class is a @Configuration, Spring intercepts this blockingEventQueue() call
        // and returns the singleton bean, so both threads share one queue.
        return new SocketListenerThread(ANALYTICS_PORT, blockingEventQueue());
    }

    @Bean
    public EventProcessingThread eventProcessingThread() throws IOException {
        return new EventProcessingThread(blockingEventQueue(), handlerConfig.eventHandlers());
    }

    @Bean
    public UdpDropDetectThread udpDropDetectThread() {
        return new UdpDropDetectThread();
    }
}
