/*
 * Runs EventProcessingThread over a BlockingEventQueue with three handlers, the middle one
 * throwing, and checks that both queued events still reach the last handler in order. A second
 * test offers two events to a one-slot queue that nothing drains and checks the accepted and
 * dropped counts.
 */
package com.atlassian.analytics.server.thread;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.handler.EventHandlers;
import com.atlassian.analytics.server.handler.SimpleEventHandler;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EventProcessingThreadTest
{
    private static EventMessage event(String name)
    {
        return EventMessage.newBuilder().setName(name).build();
    }

    /**
     * Records into a blocking queue so the test can wait for handling with a timeout instead of
     * sleeping.
     */
    private static class RecordingHandler implements SimpleEventHandler
    {
        final LinkedBlockingQueue<EventMessage> handled = new LinkedBlockingQueue<EventMessage>();

        public void handle(EventMessage event)
        {
            handled.add(event);
        }

        public Map<String, String> getStatus()
        {
            return null;
        }
    }

    @Test
    public void everyHandlerGetsEachEventEvenAfterOneThrows() throws Exception
    {
        final RecordingHandler first = new RecordingHandler();
        // Placed between first and last, so last receiving an event shows the exception did not
        // stop the remaining handlers.
        final SimpleEventHandler failing = new RecordingHandler()
        {
            public void handle(EventMessage event)
            {
                throw new IllegalStateException("broken sink");
            }
        };
        final RecordingHandler last = new RecordingHandler();
        final BlockingEventQueue queue = new BlockingEventQueue();
        final EventProcessingThread thread =
                new EventProcessingThread(queue, new EventHandlers(ImmutableList.of(first, failing, last)));
        thread.start();

        final EventMessage one = event("one");
        final EventMessage two = event("two");
        queue.offer(one);
        queue.offer(two);

        // poll returns null after 5 seconds, failing assertSame rather than hanging; two reaching
        // last shows the thread carries on to the next event after the exception.
        assertSame(one, first.handled.poll(5, TimeUnit.SECONDS));
        assertSame(one, last.handled.poll(5, TimeUnit.SECONDS));
        assertSame(two, last.handled.poll(5, TimeUnit.SECONDS));
        thread.interrupt();
    }

    @Test
    public void fullQueueCountsDrop()
    {
        final BlockingEventQueue queue = new BlockingEventQueue(1);

        assertTrue(queue.offer(event("kept")));
        // No thread drains the queue, so with the size given as 1 the second offer is refused.
        assertFalse(queue.offer(event("dropped")));
        // The accepted offer counts as processed although nothing consumed it.
        assertEquals(1, queue.getProcessedCount());
        assertEquals(1, queue.getDroppedCount());
    }
}
