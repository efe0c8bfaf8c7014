/*
 * Checks that DefaultSchemaProvider.instance() resolves schemas by numeric id: id 0 is rejected
 * with IllegalArgumentException, while ids 1 and 2 return non-null schemas with 14 and 15 fields.
 */
package com.atlassian.analytics.event.serialization;

import java.io.IOException;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.CombinableMatcher.both;

public class TestDefaultSchemaProvider
{
    @Test (expected = IllegalArgumentException.class)
    public void doesNotFindNonExistentSchema() throws IOException
    {
        DefaultSchemaProvider.instance().get(0);
    }

    @Test
    public void findsSchema001() throws IOException
    {
        // hasProperty reads the bean property fields through its getter, so the size check counts
        // the schema's field list; schema 2 is expected to carry one field more than schema 1.
        assertThat(
                DefaultSchemaProvider.instance().get(1),
                both(is(notNullValue()))
                        .and(hasProperty("fields", hasSize(14))));
    }

    @Test
    public void findsSchema002() throws IOException
    {
        assertThat(
                DefaultSchemaProvider.instance().get(2),
                both(is(notNullValue()))
                        .and(hasProperty("fields", hasSize(15))));
    }

}
