/*
 * Checks how ProductEventListener routes a single product event depending on whether the
 * deployment is detected as on-demand. Each test stubs detection, serialization and preprocessing
 * with Mockito mocks, calls processEvent once, and then verifies which outlet received the
 * processed event. In the on-demand case the event must go to the atomic sender and never to the
 * logger; otherwise it must go to the logger and never to the sender. Both cases also expect the
 * raw event to be reported exactly once.
 */
package com.atlassian.analytics.client.listener;

import com.atlassian.analytics.api.annotations.EventName;
import com.atlassian.analytics.client.EventPreprocessor;
import com.atlassian.analytics.client.configuration.AnalyticsConfig;
import com.atlassian.analytics.client.detect.OnDemandDetector;
import com.atlassian.analytics.client.eventfilter.whitelist.WhitelistFilter;
import com.atlassian.analytics.client.logger.AnalyticsLogger;
import com.atlassian.analytics.client.report.EventReporter;
import com.atlassian.analytics.client.sender.AtomicEventSender;
import com.atlassian.analytics.client.serialize.EventSerializer;
import com.atlassian.analytics.client.session.SessionIdProvider;
import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.analytics.event.RawEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Tests the behaviour and interaction of the {@link ProductEventListener}
 * with other components.
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class TestProductEventListener {

    @Mock
    private EventSerializer eventSerializer;
    @Mock
    private AnalyticsConfig analyticsConfig;
    @Mock
    private EventReporter eventReporter;
    @Mock
    private OnDemandDetector onDemandDetector;
    @Mock
    private SessionIdProvider sessionIdProvider;
    @Mock
    private EventPreprocessor eventPreprocessor;
    @Mock
    private AnalyticsLogger analyticsLogger;
    @Mock
    private WhitelistFilter whitelistFilter;
    @Mock
    private AtomicEventSender atomicEventSender;

    /**
     * Rebuilt before every test from that test's fresh mocks, so verifications never count calls
     * made in another test.
     */
    private ProductEventListener productEventListener;

    @Before
    public void setup() {
        productEventListener = new ProductEventListener(
                eventReporter, onDemandDetector, eventSerializer, sessionIdProvider,
                eventPreprocessor, analyticsLogger, whitelistFilter, atomicEventSender);
    }

    @Test
    public void testProcessOnDemandEvent() throws Exception {
        TestEvent event = new TestEvent();
        RawEvent rawEvent = new RawEvent.Builder().name("test.event").build();
        ProcessedEvent processedEvent = new ProcessedEvent.Builder(rawEvent).build();

        when(onDemandDetector.isOnDemand()).thenReturn(true);
        // The stub only matches a null second argument, so the test relies on processEvent passing
        // null there; any other argument makes the mock return null and the later stubs go unused.
        when(eventSerializer.toAnalyticsEvent(event, null)).thenReturn(rawEvent);
        // canCollect and preprocess are stubbed only for the flag value true, so they answer as
        // set only when the listener forwards the detector's result; any other flag gets Mockito
        // defaults of false and null.
        when(eventPreprocessor.canCollect(eq(rawEvent), eq(true))).thenReturn(true);
        when(eventPreprocessor.preprocess(eq(rawEvent), eq(true))).thenReturn(processedEvent);

        productEventListener.processEvent(event);

        verify(atomicEventSender, times(1)).sendIfValid(processedEvent);
        verify(analyticsLogger, never()).logEvent(processedEvent);
        // Raw-event reporting is expected regardless of which outlet handled the processed event.
        verify(eventReporter, times(1)).addRawEvent(rawEvent);
    }

    @Test
    public void testProcessBTFEvent() throws Exception {
        TestEvent event = new TestEvent();
        RawEvent rawEvent = new RawEvent.Builder().name("test.event").build();
        ProcessedEvent processedEvent = new ProcessedEvent.Builder(rawEvent).build();

        when(onDemandDetector.isOnDemand()).thenReturn(false);
        when(eventSerializer.toAnalyticsEvent(event, null)).thenReturn(rawEvent);
        when(eventPreprocessor.canCollect(eq(rawEvent), eq(false))).thenReturn(true);
        when(eventPreprocessor.preprocess(eq(rawEvent), eq(false))).thenReturn(processedEvent);

        productEventListener.processEvent(event);

        // With isOnDemand false, the processed event must reach only the logger.
        verify(atomicEventSender, never()).sendIfValid(processedEvent);
        verify(analyticsLogger, times(1)).logEvent(processedEvent);
        verify(eventReporter, times(1)).addRawEvent(rawEvent);
    }

    /**
     * The annotation's name matches the stubbed raw event's name, although serialization itself is
     * mocked in these tests.
     */
    @EventName("test.event")
    public static class TestEvent {
    }
}
