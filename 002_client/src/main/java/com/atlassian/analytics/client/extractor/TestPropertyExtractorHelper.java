/*
 * Tests how the property extractor helper flattens a named value into a map, and how it derives an
 * event's name and sub-product. Scalars map straight through, except a char, which becomes a
 * String. Maps and collections expand into dotted or indexed keys plus a ".size" entry, and an
 * Optional is unwrapped or yields nothing. For names, a method-level @EventName beats a
 * class-level @EventName, which beats @Analytics. With no usable value, the name falls back to the
 * lower-cased simple class name without its "Event" suffix, as in StubEvent giving "stub".
 */
package com.atlassian.analytics.client.extractor;

import com.atlassian.analytics.api.annotations.Analytics;
import com.atlassian.analytics.api.annotations.EventName;
import com.fakevendor.events.UserCreatedEvent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.matchers.JUnitMatchers.hasItem;

public class TestPropertyExtractorHelper
{
    private PropertyExtractorHelper helper;

    @Before
    public void setUp() throws Exception
    {
        // The helper is built with a set of two names; none of the values extracted below uses
        // either name.
        helper = new PropertyExtractorHelper(ImmutableSet.of("class", "source"));
    }

    @Test
    public void testString() throws Exception
    {
        Map<String, Object> result = helper.extractProperty("name", "value");
        assertEquals(ImmutableMap.of("name", "value"), result);
    }

    @Test
    public void testDouble() throws Exception
    {
        Map<String, Object> result = helper.extractProperty("name", 2.0d);
        assertEquals(ImmutableMap.of("name", 2.0d), result);
    }

    @Test
    public void testLong() throws Exception
    {
        Map<String, Object> result = helper.extractProperty("name", 27394862354L);
        assertEquals(ImmutableMap.of("name", 27394862354L), result);
    }

    @Test
    public void testCharacter() throws Exception
    {
        Map<String, Object> result = helper.extractProperty("name", 'c');
        // A char becomes the String "c", whereas the Double, Long and enum tests get back the same
        // typed value.
        assertEquals(ImmutableMap.of("name", "c"), result);
    }

    @Test
    public void testEnum() throws Exception
    {
        Map<String, Object> result = helper.extractProperty("name", TestEnum.A);
        assertEquals(ImmutableMap.of("name", TestEnum.A), result);
    }

    @Test
    public void testMap() throws Exception
    {
        Map<String, Object> result = helper.extractProperty("name", ImmutableMap.of("foo", "foo-value", "bar", "bar-value"));
        // Each entry is keyed as name.key, and the extra size entry holds the String "2", not an
        // Integer.
        assertEquals(ImmutableMap.of("name.foo", "foo-value", "name.bar", "bar-value", "name.size", "2"), result);
    }

    @Test
    public void testOptional()
    {
        // The Optional is unwrapped, and its content is stored under the bare name with no suffix.
        Map<String, Object> result = helper.extractProperty("name", Optional.of(TestEnum.A));
        assertEquals(ImmutableMap.of("name", TestEnum.A), result);
    }

    @Test
    public void testOptionalEmpty()
    {
        Map<String, Object> result = helper.extractProperty("name", Optional.empty());
        // An empty Optional produces no key at all, not a null value.
        assertEquals(emptyMap(), result);
    }

    @Test
    public void testCollection() throws Exception
    {
        // Indices start at 0, so three elements give name[0] to name[2] plus a size of "3" as a
        // String.
        Map<String, Object> result = helper.extractProperty("name", asList("foo", "bar", "baz"));
        assertEquals(ImmutableMap.of(
                "name[0]", "foo",
                "name[1]", "bar",
                "name[2]", "baz",
                "name.size", "3"
        ), result);
    }

    @Test
    public void testExtractName() throws Exception
    {
        // StubEvent has no annotations, so its getters do not matter: "StubEvent" is lower-cased
        // and "Event" is dropped, giving "stub".
        String result = helper.extractName(new StubEvent());
        assertEquals("stub", result);
    }

    @Test
    public void testExtractNameFromAnnotationByEventNameByMethod() throws Exception
    {
        String result = helper.extractName(new EventNameMethodAnnotatedStubEvent("abc"));
        assertEquals("eventname.annotated.by.method.abc", result);
    }

    @Test
    public void testExtractNameFromAnnotationByEventNameByMethodNull() throws Exception
    {
        // The annotated method returns null, so the name falls back to the class name,
        // "eventnamemethodnullannotatedstub".
        String result = helper.extractName(new EventNameMethodNullAnnotatedStubEvent());
        assertEquals("eventnamemethodnullannotatedstub", result);
    }

    @Test
    public void testExtractNameFromAnnotationByEventNameByMethodNonString() throws Exception
    {
        // The annotated method returns a non-String, and its toString result becomes the name.
        String result = helper.extractName(new EventNameMethodNonStringAnnotatedStubEvent("abc"));
        assertEquals("eventname.nonstring.annotated.by.method.abc", result);
    }

    @Test
    public void testExtractNameFromAnnotationPriorityEventNameMethodFirst() throws Exception
    {
        // The class-level @EventName value is ignored when an annotated method is present.
        String result = helper.extractName(new EventNameMethodAndClassAnnotatedStubEvent("abc"));
        assertEquals("eventname.annotated.by.method.abc", result);
    }

    @Test
    public void testExtractNameFromAnnotationPriorityEventNameMethodFirstWithAnalytics() throws Exception
    {
        // The method also wins over both class annotations together.
        String result = helper.extractName(new EventNameMethodAndClassAndAnalyticsAnnotatedStubEvent("abc"));
        assertEquals("eventname.annotated.by.method.abc", result);
    }

    @Test
    public void testExtractNameFromAnnotationByEventNameByMethodMultiple() throws Exception
    {
        // Which of the three annotated methods is used is not fixed, so the test accepts any of
        // their results.
        String result = helper.extractName(new EventNameMethodMultipleAnnotatedStubEvent("abc", "def", "ghi"));
        assertThat(ImmutableSet.of(
                "eventname.annotated.by.method.abc",
                "eventname.annotated.by.method.def",
                "eventname.annotated.by.method.ghi"
        ), hasItem(result));
    }

    @Test
    public void testExtractNameFromAnnotationByEventNameByClass() throws Exception
    {
        String result = helper.extractName(new EventNameClassAnnotatedStubEvent());
        assertEquals("eventname.annotated.stub.event", result);
    }

    @Test
    public void testExtractNameFromAnnotationByEventNameByClassWithNoName() throws Exception
    {
        // @EventName without a value falls back to the class name, as if the class were
        // unannotated.
        String result = helper.extractName(new EventNameClassAnnotatedNoNameStubEvent());
        assertEquals("eventnameclassannotatednonamestub", result);
    }

    @Test
    public void testExtractNameFromAnnotationByEventNameAndAnalytics() throws Exception
    {
        String result = helper.extractName(new EventNameAndAnalyticsClassAnnotatedStubEvent());
        // When both annotations are on the class, the @EventName value is used.
        assertEquals("eventname.annotated.stub.event", result);
    }

    @Test
    public void testExtractNameFromAnnotationByAnalytics() throws Exception
    {
        String result = helper.extractName(new AnalyticsAnnotatedStubEvent());
        assertEquals("analytics.annotated.stub.event", result);
    }

    @Test
    public void testExtractNameFromAnnotationByAnalyticsWithNoName() throws Exception
    {
        String result = helper.extractName(new AnalyticsAnnotatedNoNameStubEvent());
        assertEquals("analyticsannotatednonamestub", result);
    }

    @Test
    public void testExtractSubProductNameFromAtlassianPlugin() throws Exception
    {
        // The result is the event class's package with its first two segments removed; the "jira"
        // argument appears in neither expected result.
        String result = helper.extractSubProduct(new StubEvent(), "jira");
        assertEquals("analytics.client.extractor", result);
    }

    @Test
    public void testExtractSubProductNameFromVendorPlugin() throws Exception
    {
        // For this class from another package root, only a single package segment is returned.
        String result = helper.extractSubProduct(new UserCreatedEvent(), "jira");
        assertEquals("fakevendor", result);
    }

    @EventName("eventname.annotated.stub.event")
    public static class EventNameClassAnnotatedStubEvent {
    }
    @Analytics("analytics.annotated.stub.event")
    @EventName("eventname.annotated.stub.event")
    public static class EventNameAndAnalyticsClassAnnotatedStubEvent {
    }

    @EventName
    public static class EventNameClassAnnotatedNoNameStubEvent {
    }

    public static class EventNameMethodAnnotatedStubEvent {
        private final String name;

        public EventNameMethodAnnotatedStubEvent(final String name) {
            this.name = name;
        }

        @EventName public String getName() {
            return "eventname.annotated.by.method." + name;
        }
    }

    public static class EventNameMethodNonStringAnnotatedStubEvent {
        private final String name;

        public EventNameMethodNonStringAnnotatedStubEvent(final String name) {
             this.name = name;
        }

        /**
         * The return type is not a String, so only toString can supply the name.
         */
        @EventName public NonString getName() {
            return new NonString();
        }

        /**
         * NonString is an inner, non-static class, so its toString can read the enclosing event's
         * name field.
         */
        private class NonString {
            @Override public String toString() {
                return "eventname.nonstring.annotated.by.method." + name;
            }
        }
    }

    public static class EventNameMethodNullAnnotatedStubEvent {
        @EventName public String getName() {
            // Returning null here is what triggers the class-name fallback.
            return null;
        }
    }

    @EventName("eventname.annotated.stub.event")
    public static class EventNameMethodAndClassAnnotatedStubEvent {
        private final String name;

        public EventNameMethodAndClassAnnotatedStubEvent(final String name) {
            this.name = name;
        }

        @EventName public String getName() {
            return "eventname.annotated.by.method." + name;
        }
    }

    @Analytics("analytics.annotated.stub.event")
    @EventName("eventname.annotated.stub.event")
    public static class EventNameMethodAndClassAndAnalyticsAnnotatedStubEvent {
        private final String name;

        public EventNameMethodAndClassAndAnalyticsAnnotatedStubEvent(final String name) {
            this.name = name;
        }

        @EventName public String getName() {
            return "eventname.annotated.by.method." + name;
        }
    }

    /**
     * The getters are declared in the order 2, 1, 3, so the chosen name can't be tied to
     * declaration or numeric order.
     */
    public static class EventNameMethodMultipleAnnotatedStubEvent {
        private final String name1;
        private final String name2;
        private final String name3;

        public EventNameMethodMultipleAnnotatedStubEvent(String name1, String name2, String name3) {
            this.name1 = name1;
            this.name2 = name2;
            this.name3 = name3;
        }

        @EventName public String getName2() {
            return "eventname.annotated.by.method." + name2;
        }

        @EventName public String getName1() {
            return "eventname.annotated.by.method." + name1;
        }

        @EventName public String getName3() {
            return "eventname.annotated.by.method." + name3;
        }
    }

    @Analytics("analytics.annotated.stub.event")
    public static class AnalyticsAnnotatedStubEvent {
    }

    @Analytics
    public static class AnalyticsAnnotatedNoNameStubEvent {
    }

    /**
     * The getters give the class properties, but name extraction ignores them.
     */
    public static class StubEvent {
        public String getType() {
            return "example";
        }

        public List<String> getProperties() {
            return ImmutableList.of("foo", "bar");
        }
    }

    /**
     * The extractor returns enum constants themselves, so tests compare against TestEnum.A
     * directly.
     */
    private enum TestEnum {
        A,
        B
    }
}
