/*
 * Runs a single consumer loop that blocks on a shared queue and passes each event, in arrival
 * order, to every handler in a fixed list, one after another on this thread. A handler that throws
 * is logged and skipped, so the remaining handlers and later events still run. Interrupting the
 * thread while it waits ends the loop, and any events still queued stay unprocessed.
 */
package com.atlassian.analytics.server;

import com.atlassian.analytics.event.AnalyticsEvent;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that takes events from a {@link BlockingQueue} and sends each one to every
 * {@link SimpleEventHandler} to be processed.
 */
final class EventProcessingThread extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(EventProcessingThread.class);

    private final BlockingQueue<AnalyticsEvent> queue;
    private final ImmutableList<SimpleEventHandler> handlers;

    public EventProcessingThread(BlockingQueue<AnalyticsEvent> queue, SimpleEventHandler... handlers)
    {
        // The varargs array is copied into an immutable list, so later changes to the caller's
        // array do not alter the handlers; Guava rejects null handlers here.
        this(queue, ImmutableList.copyOf(handlers));
    }

    public EventProcessingThread(BlockingQueue<AnalyticsEvent> queue, ImmutableList<SimpleEventHandler> handlers)
    {
        super("analytics-event-handler");
        this.queue = queue;
        this.handlers = handlers;
    }

    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                // Blocks until an event arrives; this wait is the only point in the loop where
                // InterruptedException is thrown.
                AnalyticsEvent event = queue.take();
                log.debug("Received event: {}", event);
                for (SimpleEventHandler handler : handlers) {
                    try {
                        handler.handle(event);
                    } catch (Exception e) {
                        log.error("Failed to process event " + event.getName() + " with handler " + handler + ": "
                                + e.getMessage(), e);
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that take cleared, so code that checks it after run
            // returns still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
