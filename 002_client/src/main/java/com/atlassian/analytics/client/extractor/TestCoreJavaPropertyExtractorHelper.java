/*
 * Tests that the core-Java extractor helper returns an empty map for entity objects, plugins and
 * module descriptors without calling any of their methods, while a plain string still maps its
 * name to its value.
 */
package com.atlassian.analytics.client.extractor;

import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

public class TestCoreJavaPropertyExtractorHelper
{
    private CoreJavaPropertyExtractorHelper helper;

    @Before
    public void setUp()
    {
        helper = new CoreJavaPropertyExtractorHelper();
    }

    @Test
    public void entityObjectIsIgnored()
    {
        EntityObject object = mock(EntityObject.class);
        Map<String, Object> result = helper.extractProperty("name", object);
        assertEquals(ImmutableMap.of(), result);
        // verifyZeroInteractions shows that the helper decides from the type alone and never reads
        // the object.
        verifyZeroInteractions(object);
    }

    @Test
    public void pluginIsIgnored() throws Exception
    {
        Plugin plugin = mock(Plugin.class);
        // Although getKey is stubbed, verifyZeroInteractions still requires that it is never
        // called.
        when(plugin.getKey()).thenReturn("plugin.key");
        Map<String, Object> result = helper.extractProperty("name", plugin);
        assertEquals(ImmutableMap.of(), result);
        verifyZeroInteractions(plugin);
    }

    @Test
    public void moduleDescriptorIsIgnored() throws Exception
    {
        ModuleDescriptor<?> moduleDescriptor = mock(ModuleDescriptor.class);
        Map<String, Object> result = helper.extractProperty("name", moduleDescriptor);
        assertEquals(ImmutableMap.of(), result);
        verifyZeroInteractions(moduleDescriptor);
    }

    @Test
    public void stringsAreStillExtracted() throws Exception
    {
        // Ignoring those types must not stop ordinary values from being extracted.
        Map<String, Object> result = helper.extractProperty("name", "value");
        assertEquals(ImmutableMap.of("name", "value"), result);
    }
}
