/*
 * Hands events from producers, which never block on offer, to a consumer, which blocks on take.
 * The queue can be bounded or unbounded. Offers that do not fit are logged, counted and discarded.
 */
package com.atlassian.analytics.server.thread;

import com.atlassian.analytics.EventMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingEventQueue {
    private static final Logger log = LoggerFactory.getLogger(BlockingEventQueue.class);

    private final BlockingQueue<EventMessage> queue;
    private final AtomicLong droppedCount = new AtomicLong();
    private final AtomicLong processedCount = new AtomicLong();

    public BlockingEventQueue() {
        // With no capacity given, LinkedBlockingQueue uses Integer.MAX_VALUE, so offers
        // effectively never fail.
        queue = new LinkedBlockingQueue<EventMessage>();
    }

    public BlockingEventQueue(int eventQueueCapacity) {
        queue = new LinkedBlockingQueue<EventMessage>(eventQueueCapacity);
    }

    /**
     * processedCount counts events accepted into the queue, not events that handlers have finished
     * with.
     */
    public boolean offer(EventMessage analyticsEvent) {
        boolean taken = queue.offer(analyticsEvent);
        if (!taken) {
            log.error("Event queue is full -- dropping event: " + analyticsEvent.getName());
            droppedCount.incrementAndGet();
            return false;
        } else {
            processedCount.incrementAndGet();
            return true;
        }
    }

    public EventMessage take() throws InterruptedException {
        // Waits until an event is available, and an interruption surfaces as InterruptedException.
        return queue.take();
    }

    public long getDroppedCount() {
        return droppedCount.get();
    }

    public long getProcessedCount() {
        return processedCount.get();
    }
}
