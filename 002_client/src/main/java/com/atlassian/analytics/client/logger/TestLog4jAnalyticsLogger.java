/*
 * Tests whether events reach the log formatter after going through a real event preprocessing
 * chain built on mocked collaborators, and checks how the per-node server identifier is built.
 * setUp wires a blacklist filter, a whitelist filter fed from a JSON whitelist, and an anonymizer
 * into an EventPreprocessor. It gives the logger under test a mocked formatter. The inner harness
 * joins the preprocessor and the logger, and each event test counts formatter calls to see whether
 * its event was dropped or logged.
 */
package com.atlassian.analytics.client.logger;

import com.atlassian.analytics.client.ServerIdProvider;
import com.atlassian.analytics.client.cluster.ClusterInformationProvider;
import com.atlassian.analytics.client.configuration.AnalyticsConfig;
import com.atlassian.analytics.client.eventfilter.AllowedWordFilter;
import com.atlassian.analytics.client.eventfilter.BlacklistFilter;
import com.atlassian.analytics.client.eventfilter.parser.JsonListParser;
import com.atlassian.analytics.client.eventfilter.reader.LocalListReader;
import com.atlassian.analytics.client.eventfilter.whitelist.Whitelist;
import com.atlassian.analytics.client.eventfilter.whitelist.WhitelistCollector;
import com.atlassian.analytics.client.eventfilter.whitelist.WhitelistFilter;
import com.atlassian.analytics.client.pipeline.preprocessor.EventPreprocessor;
import com.atlassian.analytics.client.pipeline.preprocessor.anonymizer.DefaultMetaAnonymizer;
import com.atlassian.analytics.client.pipeline.preprocessor.filter.WhitelistAnalyticFilter;
import com.atlassian.analytics.client.properties.AnalyticsPropertyService;
import com.atlassian.analytics.client.s3.AnalyticsS3Client;
import com.atlassian.analytics.client.sen.SenProvider;
import com.atlassian.analytics.client.uuid.ProductUUIDProvider;
import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.analytics.event.RawEvent;
import com.atlassian.analytics.event.logging.LogEventFormatter;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static com.atlassian.analytics.client.AnalyticsMd5Hasher.md5Hex;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class TestLog4jAnalyticsLogger {

    @Mock
    private AnalyticsConfig analyticsConfig;
    @Mock
    private AnalyticsPropertyService applicationProperties;
    @Mock
    private AnalyticsS3Client analyticsS3Client;
    @Mock
    private ClusterInformationProvider clusterInformationProvider;
    @Mock
    private DarkFeatureManager darkFeatureManager;
    @Mock
    private LogEventFormatter logEventFormatter;
    @Mock
    private ProductUUIDProvider productUUIDProvider;
    @Mock
    private SenProvider senProvider;
    @Mock
    private ServerIdProvider serverIdProvider;
    @Mock
    private WhitelistCollector whitelistCollector;

    private Log4jAnalyticsLogger analyticsLogger;
    private EventAnonymizer eventAnonymizer;
    private EventPreprocessor eventPreprocessor;

    /**
     * Random once per class load and shared by every test; the mocked UUID provider returns it to
     * the anonymizer.
     */
    private final static String NEW_UUID = UUID.randomUUID().toString();

    @Before
    public void setUp() throws IOException {
        // Collection is enabled here, so the event tests exercise the blacklist and whitelist
        // filters, not this configuration switch.
        when(analyticsConfig.canCollectAnalytics()).thenReturn(true);
        when(applicationProperties.getDisplayName()).thenReturn("test");
        // A new temporary directory is used on each setUp call. That directory is the home
        // directory given to the blacklist filter through applicationProperties.
        when(applicationProperties.getHomeDirectory()).thenReturn(Files.createTempDir());
        // The collector hands back the single test whitelist built by getTestWhitelist.
        when(whitelistCollector.collectExternalWhitelists()).thenReturn(getTestWhitelist());
        when(serverIdProvider.getServerId()).thenReturn("test");
        when(productUUIDProvider.getUUID()).thenReturn(NEW_UUID);

        eventAnonymizer = new EventAnonymizer(productUUIDProvider);
        AllowedWordFilter allowedWordFilter = new AllowedWordFilter();
        BlacklistFilter blacklistFilter = new BlacklistFilter(applicationProperties, analyticsS3Client);
        WhitelistFilter whitelistFilter = new WhitelistFilter(
                allowedWordFilter,
                whitelistCollector,
                eventAnonymizer,
                darkFeatureManager
        );
        // Loads the stubbed whitelist into the filter once, before any event is sent; the
        // whitelist-dependent tests need it in place first.
        whitelistFilter.collectExternalWhitelists();

        eventPreprocessor = new EventPreprocessor(
                analyticsConfig,
                new WhitelistAnalyticFilter(blacklistFilter, whitelistFilter),
                new DefaultMetaAnonymizer(eventAnonymizer)
        );

        // Only the formatter is observed, so verify calls on logEventFormatter tell whether
        // logEvent was reached for an event.
        analyticsLogger = new Log4jAnalyticsLogger(logEventFormatter, applicationProperties, senProvider, serverIdProvider, clusterInformationProvider);
    }

    /**
     * Double-brace initialisation creates an anonymous ArrayList holding one whitelist named
     * "test". That whitelist is parsed from the global_whitelist_test.json resource.
     */
    private List<Whitelist> getTestWhitelist() {
        return new ArrayList<Whitelist>() {{
            add(new Whitelist("test", new JsonListParser(new LocalListReader()).readJsonFilterList("global_whitelist_test.json"), true));
        }};
    }

    @Test
    public void testAnalyticsLoggerBlacklisted() throws Exception {
        AnalyticsLoggerHarness harness = new AnalyticsLoggerHarness();
        // The event name together with this href value is the case the filters are expected to
        // reject.
        RawEvent event = new RawEvent.Builder()
                .name("administration.navigate.backtoproject")
                .properties(ImmutableMap.<String, Object>of("href", "/plugins/servlet/project-config/PROJECTKEY/screens")).build();

        harness.sendEvent(event);

        ArgumentCaptor<RawEvent> eventArg = ArgumentCaptor.forClass(RawEvent.class);
        // times(0) asserts the formatter was never called, meaning canCollect returned false and
        // the harness skipped logEvent.
        verify(logEventFormatter, times(0)).formatEvent(eventArg.capture());
    }

    @Test
    public void testAnalyticsLoggerHashedArrayEvent() throws Exception {
        AnalyticsLoggerHarness harness = new AnalyticsLoggerHarness();
        // The property key carries an array index, "toEmails[2]". That key must still pass the
        // filters.
        RawEvent event = new RawEvent.Builder()
                .name("shareissue")
                .properties(ImmutableMap.<String, Object>of("toEmails[2]", "blah@blah.blah")).build();

        harness.sendEvent(event);

        ArgumentCaptor<ProcessedEvent> eventArg = ArgumentCaptor.forClass(ProcessedEvent.class);
        // Exactly one formatter call means the event passed canCollect and was preprocessed and
        // logged once.
        verify(logEventFormatter, times(1)).formatEvent(any(ProcessedEvent.class));
    }

    @Test
    public void testAnalyticsLoggerWhitelistedProperty() throws Exception {
        AnalyticsLoggerHarness harness = new AnalyticsLoggerHarness();
        // Its name and its externalSystem property are expected to match the test whitelist, so
        // the event must be kept.
        RawEvent event = new RawEvent.Builder()
                .name("jiraimporterwizardstarted")
                .properties(ImmutableMap.<String, Object>of("externalSystem", "Trac")).build();

        harness.sendEvent(event);

        ArgumentCaptor<ProcessedEvent> eventArg = ArgumentCaptor.forClass(ProcessedEvent.class);
        verify(logEventFormatter, times(1)).formatEvent(any(ProcessedEvent.class));
    }

    @Test
    public void testGenerateUniqueServerId() {
        final String sen = "123";
        final String serverId = "server1";
        final String currentNodeId = "node1:ip";

        final String uniqueServerId = analyticsLogger.generateUniqueServerId(sen, serverId, currentNodeId);
        final String expectedUniqueId = md5Hex(serverId + sen) + "." + md5Hex(currentNodeId);

        assertThat(uniqueServerId, is(expectedUniqueId));
        // The node id "node1:ip" contains a colon, but only its hex hash appears in the result.
        // The output therefore has no colon.
        assertThat(uniqueServerId, Matchers.not(containsString(":")));
    }

    /**
     * Inner class, so it reads the eventPreprocessor and analyticsLogger fields set by setUp.
     */
    private class AnalyticsLoggerHarness {
        public void sendEvent(RawEvent event) {
            // Filtering comes first and preprocessing second. An event rejected by canCollect is
            // never preprocessed or passed to logEvent, which leaves the formatter call count at
            // zero.
            if (eventPreprocessor.canCollect(event)) {
                analyticsLogger.logEvent(eventPreprocessor.preprocess(event));
            }
        }
    }


}
