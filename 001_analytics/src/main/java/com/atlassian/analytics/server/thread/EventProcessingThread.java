/*
 * Runs one consumer loop that takes events off the shared queue one at a time and passes each
 * event to every configured handler in turn. The loop runs until the thread is interrupted while
 * waiting.
 */
package com.atlassian.analytics.server.thread;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.handler.EventHandlers;
import com.atlassian.analytics.server.handler.SimpleEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventProcessingThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(EventProcessingThread.class);

    private final BlockingEventQueue queue;
    private final EventHandlers handlers;

    public EventProcessingThread(BlockingEventQueue queue,
            EventHandlers handlers) {
        super("analytics-event-handler");
        this.queue = queue;
        this.handlers = handlers;
        log.info("Starting event processing thread with handlers: {}", handlers);
    }

    @Override
    public void run() {
        try {
            while (true) {
                EventMessage event = queue.take();
                log.debug("Received event: {}", event);

                // Handlers get the event in iteration order. An Exception from one handler is
                // logged and the others still run, but an Error escapes and ends the thread.
                for (SimpleEventHandler handler : handlers) {
                    try {
                        handler.handle(event);
                    } catch (Exception e) {
                        log.error("Failed to process event " + event.getName()
                                + " with handler " + handler
                                + ": " + e.getMessage(), e);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Setting the interrupt flag again lets code that joins or inspects the thread see why
            // it stopped.
            Thread.currentThread().interrupt();
        }
    }
}
