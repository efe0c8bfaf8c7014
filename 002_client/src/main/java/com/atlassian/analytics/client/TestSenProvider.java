package com.atlassian.analytics.client;

import com.atlassian.sal.api.license.LicenseHandler;

import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestSenProvider {

    private static final String TEST_SEN = "TEST";

    @Mock
    LicenseHandler licenseHandler;

    @Test
    public void testGetSen() throws Exception {

        // TreeSet keeps strings sorted, so the smallest SEN comes first.
        final TreeSet<String> senSet = new TreeSet<String>();
        Mockito.when(licenseHandler.getAllSupportEntitlementNumbers()).thenReturn(senSet);
        final SenProvider senProvider = new SenProvider(licenseHandler);

        //should still return empty since the set is empty
        Assert.assertTrue(senProvider.getSen().isEmpty());

        // Filled only after the first getSen call, so an empty set must not be cached. The
        // provider reads this same mutable set on each uncached call.
        senSet.add(TEST_SEN);
        senSet.add(TEST_SEN + " ANOTHER SEN");

        //should return TEST, having selected the smallest string from the set
        Assert.assertEquals(TEST_SEN,senProvider.getSen());

        // Replacing the contents checks that a found SEN stays cached and the set is not read
        // again.
        senSet.clear();
        senSet.add("NEW TEST SEN");

        //should still return TEST, being cached
        Assert.assertEquals(TEST_SEN,senProvider.getSen());


    }
}
