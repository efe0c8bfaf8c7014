package com.atlassian.analytics.server.kinesis;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.kinesis.producer.KinesisProducerConfiguration;
import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisConfigurationProviderImpl implements KinesisConfigurationProvider {

    private static final Logger log = LoggerFactory.getLogger(KinesisConfigurationProviderImpl.class);
    /**
     * Read once at class load, so changing the aws.region property later has no effect on this
     * class.
     */
    private static final String AWS_REGION = System.getProperty("aws.region", "us-east-1");
    // If it's specified, point us at a fake Kinesis endpoint
    private static final String FAKE_KINESIS_TCP_URL = StringUtils.stripToNull(System.getenv("FAKE_KINESIS_PORT"));
    private static final Pattern TCP_URL_PATTERN = Pattern.compile("tcp://(?<hostname>[^:]+):(?<port>[\\d]+)");

    private String topic;
    private AWSCredentialsProvider awsCredentialsProvider;

    public KinesisConfigurationProviderImpl withTopic(final String topic) {
        this.topic = topic;
        return this;
    }

    public KinesisConfigurationProviderImpl withAwsCredentials(final AWSCredentialsProvider awsCredentialsProvider) {
        this.awsCredentialsProvider = awsCredentialsProvider;
        return this;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public KinesisProducerConfiguration getKinesisProducerConfiguration() {
        // Each check throws NullPointerException with the given message, so a missing setter call
        // fails here rather than inside the producer.
        Preconditions.checkNotNull(topic, "topic must NOT be null");
        Preconditions.checkNotNull(awsCredentialsProvider, "awsCredentialsProvider must NOT be null");

        KinesisProducerConfiguration config = new KinesisProducerConfiguration()
                .setRegion(AWS_REGION)
                .setRecordMaxBufferedTime(100) // Smaller linger to keep latencies small
                .setMaxConnections(4) // Minimize number of open connections
                .setCredentialsProvider(awsCredentialsProvider)
                .setMetricsCredentialsProvider(awsCredentialsProvider)
                .setCredentialsRefreshDelay(300000); // refresh credentials every 5 minutes

        // Unless port is set, fall back on real kinesis
        if (FAKE_KINESIS_TCP_URL != null) {
            Matcher matcher = TCP_URL_PATTERN.matcher(FAKE_KINESIS_TCP_URL);
            if (matcher.matches()) {
                String fakeKinesisHost = matcher.group("hostname");
                // The pattern limits the port only to digit characters, so a port too long for an
                // int makes parseInt throw NumberFormatException.
                int fakeKinesisPort = Integer.parseInt(matcher.group("port"));
                log.info("Using custom kinesis test endpoint: " + fakeKinesisHost + ":" + fakeKinesisPort);
                config
                        .setKinesisEndpoint(fakeKinesisHost)
                        .setKinesisPort(fakeKinesisPort)
                        .setStsEndpoint(fakeKinesisHost)
                        .setStsPort(fakeKinesisPort)
                        .setCloudwatchEndpoint(fakeKinesisHost)
                        .setCloudwatchPort(fakeKinesisPort)
                        // SSL verification on would cause unknown certificate exception for fake kinesis
                        .setVerifyCertificate(false);
            }
        }
        return config;
    }
}
