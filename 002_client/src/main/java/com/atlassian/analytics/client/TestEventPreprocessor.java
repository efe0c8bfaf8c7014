/*
 * Tests that the event preprocessor first decides whether a raw event may be collected and then
 * rewrites it. Whitelisted properties are kept, other values are dropped, blanked or hashed, and
 * the user and source IP come back hashed with the product UUID. setUp builds a real whitelist
 * filter over two whitelists loaded from test resources, pairs it with the mocked blacklist, and
 * shares one anonymizer bound to the mocked UUID provider. A test that expects collection must
 * stub canCollectAnalytics to true and stub the UUID first, because unstubbed mocks answer false
 * and null.
 */
package com.atlassian.analytics.client;

import com.atlassian.analytics.client.configuration.AnalyticsConfig;
import com.atlassian.analytics.client.eventfilter.AllowedWordFilter;
import com.atlassian.analytics.client.eventfilter.BlacklistFilter;
import com.atlassian.analytics.client.eventfilter.parser.JsonListParser;
import com.atlassian.analytics.client.eventfilter.reader.LocalListReader;
import com.atlassian.analytics.client.eventfilter.whitelist.PluginWhitelistReader;
import com.atlassian.analytics.client.eventfilter.whitelist.TestWhitelistFilter;
import com.atlassian.analytics.client.eventfilter.whitelist.Whitelist;
import com.atlassian.analytics.client.eventfilter.whitelist.WhitelistCollector;
import com.atlassian.analytics.client.eventfilter.whitelist.WhitelistFilter;
import com.atlassian.analytics.client.logger.EventAnonymizer;
import com.atlassian.analytics.client.pipeline.preprocessor.EventPreprocessor;
import com.atlassian.analytics.client.pipeline.preprocessor.anonymizer.DefaultMetaAnonymizer;
import com.atlassian.analytics.client.pipeline.preprocessor.filter.WhitelistAnalyticFilter;
import com.atlassian.analytics.client.properties.AnalyticsPropertyService;
import com.atlassian.analytics.client.session.SessionIdProvider;
import com.atlassian.analytics.client.uuid.ProductUUIDProvider;
import com.atlassian.analytics.event.ProcessedEvent;
import com.atlassian.analytics.event.RawEvent;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.MethodRule;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

public class TestEventPreprocessor

{
    @Rule public final MethodRule mockitoRule = MockitoJUnit.rule();

    private EventPreprocessor eventPreprocessor;

    /**
     * One random UUID serves the whole class; expected hashes are computed from the same constant
     * the provider returns, so assertions match whatever value it gets.
     */
    private static final String NEW_UUID = UUID.randomUUID().toString();

    @Mock private AnalyticsConfig analyticsConfig;
    @Mock private AnalyticsPropertyService applicationProperties;
    @Mock private SessionIdProvider sessionIdProvider;
    @Mock private BlacklistFilter blacklistFilter;
    @Mock private WhitelistCollector whitelistCollector;
    @Mock private ProductUUIDProvider productUUIDProvider;
    @Mock private DarkFeatureManager darkFeatureManager;

    @Before
    public void setUp() throws IOException
    {
        // This stub has to come before collectExternalWhitelists below, which pulls the lists from
        // the collector; stubbed later, the filter would have loaded the mock's default empty
        // list.
        when(whitelistCollector.collectExternalWhitelists()).thenReturn(getTestWhitelist());

        // The same anonymizer goes to both the whitelist filter and the meta anonymizer, so every
        // hash in a test depends on the one UUID stubbed by setUpProductUUID.
        final EventAnonymizer eventAnonymizer = new EventAnonymizer(productUUIDProvider);

        final AllowedWordFilter allowedWordFilter = new AllowedWordFilter();
        final WhitelistFilter whitelistFilter = new WhitelistFilter(allowedWordFilter, whitelistCollector, eventAnonymizer, darkFeatureManager);
        // The whitelists are loaded once here, and no test reloads them.
        whitelistFilter.collectExternalWhitelists();

        eventPreprocessor = new EventPreprocessor(analyticsConfig,
                new WhitelistAnalyticFilter(blacklistFilter, whitelistFilter),
                new DefaultMetaAnonymizer(eventAnonymizer));
    }

    private void enableCollectionOfAnalytics()
    {
        // Tests that expect rejection never call this, so for them the config mock returns its
        // default false.
        when(analyticsConfig.canCollectAnalytics()).thenReturn(true);
    }

    /**
     * Stubs the product UUID provider to return {@link #NEW_UUID}
     */
    private void setUpProductUUID()
    {
        when(productUUIDProvider.getUUID()).thenReturn(NEW_UUID);
    }

    /**
     * Builds two whitelists from test resources, each passed true as the third argument: one
     * parsed as a JSON list read by name, the other read from a classpath stream under /filters.
     * An IOException from either read fails setUp.
     */
    private List<Whitelist> getTestWhitelist() throws IOException
    {
        return Lists.newArrayList(
                new Whitelist("test_global", new JsonListParser(new LocalListReader())
                    .readJsonFilterList("global_whitelist_test.json"), true),
                new Whitelist("test_plugin", new PluginWhitelistReader().read(TestWhitelistFilter.class
                    .getResourceAsStream("/filters/plugin_whitelist_test.json")), true)
        );
    }

    @Test
    public void testHashedArrayProperty()
    {
        enableCollectionOfAnalytics();
        setUpProductUUID();
        // The key carries an indexed segment, [1], like a flattened list element.
        RawEvent event = new RawEvent.Builder()
                .name("dummy")
                .properties(ImmutableMap.of("params.com.atlassian.jira.event.issue.WATCHERS[1].name", "admin"))
                .build();
        ProcessedEvent actual = assertCollectedAndPreprocess(event);
        // The value is not removed but replaced by the hash of "admin" computed with the product
        // UUID.
        assertEquals(
                AnalyticsSha256Hasher.sha256Hex("admin", NEW_UUID),
                actual.getProperties().get("params.com.atlassian.jira.event.issue.WATCHERS[1].name"));
    }

    @Test
    public void testAllowedWordsFiltered()
    {
        enableCollectionOfAnalytics();
        setUpProductUUID();
        RawEvent event = new RawEvent.Builder()
                .name("issuedeleted")
                .properties(ImmutableMap.of("params.com.atlassian.jira.event.issue.CUSTOM_FIELDS.customfield_10027.name", "Mobile Health Library BCBS"))
                .build();
        ProcessedEvent actual = assertCollectedAndPreprocess(event);
        // The property survives with its value blanked to an empty string rather than being
        // removed or hashed.
        assertEquals("", actual.getProperties().get("params.com.atlassian.jira.event.issue.CUSTOM_FIELDS.customfield_10027.name"));
    }

    @Test
    public void testWhitelistEntireEvent()
    {
        enableCollectionOfAnalytics();
        setUpProductUUID();
        RawEvent event = new RawEvent.Builder()
                .name("testwhitelistedevent")
                .user("test")
                .sourceIP("123.456.789")
                .properties(ImmutableMap.of("testattribute1", "test", "testattribute2", "blah"))
                .build();
        ProcessedEvent actual = assertCollectedAndPreprocess(event);
        assertEquals("testwhitelistedevent", actual.getName());
        // Both properties are kept unchanged in count, while the user and source IP below are
        // returned as hashes rather than raw values.
        assertEquals(2, actual.getProperties().size());
        assertEquals(AnalyticsSha256Hasher.sha256Hex("test", NEW_UUID), actual.getUser());
        assertEquals(AnalyticsSha256Hasher.sha256Hex("123.456.789", NEW_UUID), actual.getSourceIP());
    }

    @Test
    public void testWhitelistExperimentEventBTF()
    {
        // Collection is never enabled here, and the event must still be rejected.
        RawEvent event = new RawEvent.Builder()
                .name("grow123.something")
                .user("test")
                .sourceIP("123.456.789")
                .properties(ImmutableMap.of("testattribute1", "test", "testattribute2", "blah"))
                .build();
        assertNotCollected(event);
    }

    @Test
    public void testWhitelistedAttributesBTF()
    {
        setUpProductUUID();
        enableCollectionOfAnalytics();
        RawEvent event = new RawEvent.Builder()
                .name("testwhitelistedattributeevent")
                .user("test")
                .sourceIP("123.456.789")
                .properties(ImmutableMap.of("testwhitelistedattribute", "hello",
                        "testattribute1", "asdf", "testattribute2", "qwerty"))
                .build();
        ProcessedEvent actual = assertCollectedAndPreprocess(event);
        assertEquals("testwhitelistedattributeevent", actual.getName());
        // Only one of the three properties survives, and its value is returned unhashed.
        assertEquals(1, actual.getProperties().size());
        assertEquals("hello", actual.getProperties().get("testwhitelistedattribute"));
        assertEquals(AnalyticsSha256Hasher.sha256Hex("test", NEW_UUID), actual.getUser());
        assertEquals(AnalyticsSha256Hasher.sha256Hex("123.456.789", NEW_UUID), actual.getSourceIP());
    }

    @Test
    public void testNotWhitelisted()
    {
        RawEvent event = new RawEvent.Builder()
                .name("notwhitelistedevent")
                .properties(ImmutableMap.of("testattribute1", "test", "testattribute2", "blah"))
                .build();
        // Collection is not enabled, and this name must be rejected.
        assertNotCollected(event);
    }

    @Test
    public void testPreprocessingWithoutFiltering()
    {
        setUpProductUUID();
        RawEvent event = new RawEvent.Builder()
                .name("eventName1")
                .properties(ImmutableMap.of("attrName3", "secret"))
                .build();
        // preprocess is called directly, with no canCollect check and collection not enabled, so
        // it works on its own; the value comes back hashed rather than removed.
        ProcessedEvent processedEvent = eventPreprocessor.preprocess(event);
        assertEquals(AnalyticsSha256Hasher.sha256Hex("secret", NEW_UUID),
                processedEvent.getProperties().get("attrName3"));
    }

    /**
     * Keeps the order the other tests rely on: the event must pass canCollect before it is
     * preprocessed.
     */
    private ProcessedEvent assertCollectedAndPreprocess(RawEvent event)
    {
        assertTrue(eventPreprocessor.canCollect(event));
        return eventPreprocessor.preprocess(event);
    }

    private void assertNotCollected(RawEvent event)
    {
        assertFalse(eventPreprocessor.canCollect(event));
    }
}
