/*
 * Declares how a Kinesis sender gets its stream name and its producer configuration.
 */
package com.atlassian.analytics.server.kinesis;

import com.amazonaws.services.kinesis.producer.KinesisProducerConfiguration;

public interface KinesisConfigurationProvider {
    String getTopic();
    KinesisProducerConfiguration getKinesisProducerConfiguration();
}
