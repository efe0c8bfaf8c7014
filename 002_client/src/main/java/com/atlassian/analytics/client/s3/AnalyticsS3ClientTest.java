/*
 * Checks that destroying an AnalyticsS3Client shuts down the AmazonS3Client it wraps, which the
 * runner supplies as a Mockito mock.
 */
package com.atlassian.analytics.client.s3;

import com.amazonaws.services.s3.AmazonS3Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AnalyticsS3ClientTest {
    @Mock
    private AmazonS3Client amazonS3Client;

    @Test
    public void shouldCorrectlyShutdownS3ClientLibrary() {
        AnalyticsS3Client analyticsS3Client = new AnalyticsS3Client(amazonS3Client);

        analyticsS3Client.destroy();

        // Fails unless shutdown was called exactly once.
        Mockito.verify(amazonS3Client).shutdown();
    }
}
