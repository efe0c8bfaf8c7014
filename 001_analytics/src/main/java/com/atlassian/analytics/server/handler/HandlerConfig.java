/*
 * Spring configuration that builds the list of event handlers from JVM system properties read once
 * when the class loads. eventHandlers checks each property in a fixed order: Merlin, Graphite,
 * OpenTSDB, RabbitMQ, Kafka, Kinesis, Avro. For each handler that is off it logs how to enable it,
 * and for each one that is on it adds a handler from its prototype-scoped bean method. Host-style
 * values are split into host and port by getHostname and getPort. The Kinesis handler gets either
 * environment-variable credentials or a provider that assumes a role through STS, depending on
 * whether a role ARN property is present.
 */
package com.atlassian.analytics.server.handler;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.atlassian.analytics.amqp.RabbitEventHandler;
import com.atlassian.analytics.metrics.GraphiteEventHandler;
import com.atlassian.analytics.metrics.OpenTsdbEventHandler;
import com.atlassian.analytics.server.AwsClientConfig;
import com.atlassian.analytics.server.kafka.KafkaEventHandler;
import com.atlassian.analytics.server.kinesis.KinesisConfigurationProviderImpl;
import com.atlassian.analytics.server.kinesis.KinesisEventHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class HandlerConfig
{
    private static final Logger log = LoggerFactory.getLogger(HandlerConfig.class);

    /**
     * Each value below is read once at class load, so setting a system property later has no
     * effect; a missing property gives null, except kafka.topic, which defaults to valid-events.
     */
    private static final String MERLIN_S3_BUCKET = System.getProperty("s3BucketName");
    private static final String GRAPHITE_SERVER = System.getProperty("graphite.server");
    private static final String OPENTSDB_SERVER = System.getProperty("opentsdb.server");
    private static final String RABBITMQ_SERVER = System.getProperty("rabbitmq.server");
    private static final String KAFKA_BOOTSTRAP_SERVERS = System.getProperty("kafka.bootstrap.servers");
    private static final String KAFKA_TOPIC = System.getProperty("kafka.topic", "valid-events");
    private static final String KINESIS_TOPIC = System.getProperty("kinesis.topic");
    private static final String KINESIS_OUTPUT_ROLE_ARN = System.getProperty("kinesis.output.role.arn");
    /**
     * Only null counts as absent here, so an empty -Dkinesis.output.role.arn= still selects the
     * role-assuming credentials.
     */
    private static final boolean SHOULD_ASSUME_KINESIS_ROLE = null != KINESIS_OUTPUT_ROLE_ARN;
    private static final String AVRO_UPLOAD_BUCKET = System.getProperty("upload.avro.bucket");
    /**
     * Minimum gap in milliseconds between STS calls made by the role-assuming provider below.
     */
    private static final int MIN_MILLIS_BETWEEN_CRED_REFRESHES = 1000;

    /**
     * Supplies the base AWS credentials and client settings to the Avro handler and to the STS
     * client used when assuming the Kinesis role.
     */
    private final AwsClientConfig awsClientConfig;

    @Autowired
    public HandlerConfig(AwsClientConfig awsClientConfig) {
        this.awsClientConfig = awsClientConfig;
    }

    /**
     * Runs once for the singleton bean and returns the handlers in the order they are checked
     * below; handlers that are not configured are left out, so the list can be empty.
     */
    @Bean
    public EventHandlers eventHandlers() throws IOException {
        final List<SimpleEventHandler> handlers = Lists.newArrayList();

        // Merlin and Avro are enabled by a null check alone, so an empty s3BucketName or
        // upload.avro.bucket still turns them on.
        if (MERLIN_S3_BUCKET != null) {
            handlers.add(merlinEventHandler());
        }
        else {
            log.info("Merlin logger not enabled, set -Ds3BucketName=<bucket>");
        }

        // Graphite, OpenTSDB, RabbitMQ, Kafka and Kinesis each need a value that is both non-null
        // and non-empty to be enabled.
        if (GRAPHITE_SERVER == null || GRAPHITE_SERVER.length() <= 0) {
            log.info("Graphite reporter not enabled. Set server with system property: -Dgraphite.server=hostname");
            log.info("Optionally, you can also specify a file containing a list of servers (one per line)"
                    + " for which detailed stats should be collected: -Dgraphite.special.hosts.file=/path/to/file");
            log.info("Additionally, you can also disable aggregation with -Dgraphite.aggregation.disable=true");
        }
        else {
            handlers.add(graphiteEventHandler());
        }

        if (OPENTSDB_SERVER == null || OPENTSDB_SERVER.length() <= 0) {
            log.info("OpenTSDB reporter not enabled. Set server with system property: -Dopentsdb.server=hostname");
        }
        else {
            handlers.add(openTsdbEventHandler());
        }

        if (RABBITMQ_SERVER == null || RABBITMQ_SERVER.length() <= 0) {
            log.info("RabbitMQ messaging not enabled. Set server with system property: -Drabbitmq.server=hostname");
        }
        else {
            handlers.add(rabbitEventHandler());
        }

        if (KAFKA_BOOTSTRAP_SERVERS == null || KAFKA_BOOTSTRAP_SERVERS.length() <= 0) {
            log.info("Kafka messaging not enabled. Set the bootstrap servers with system property: -Dkafka.bootstrap.servers=host1:port1,host2:port2,...");
        }
        else {
            handlers.add(kafkaEventHandler());
            log.info("Kafka messaging enabled. Bootstrap servers: " + KAFKA_BOOTSTRAP_SERVERS);
        }

        if (KINESIS_TOPIC == null || KINESIS_TOPIC.length() <= 0) {
            log.info("Kinesis messaging not enabled. Set the kinesis topic with system property: -Dkinesis.topic=sometopic");
        }
        else {
            handlers.add(kinesisEventHandler());
            log.info("Kinesis messaging enabled. Topic: " + KINESIS_TOPIC);
        }

        if (AVRO_UPLOAD_BUCKET != null) {
            handlers.add(avroEventHandler());
        }
        else {
            log.info("Avro upload not enabled. To enable set -Dupload.avro.bucket=somebucket and (optionally) -Dupload.avro.prefix=someprefix");
        }

        // Copied into an immutable list, so the handler set and its order stay fixed after
        // startup.
        return new EventHandlers(ImmutableList.copyOf(handlers));
    }

    /**
     * With GRAPHITE_SERVER set to "graphite-host:2104" the handler targets graphite-host on port
     * 2104; with no colon the port defaults to 2003. Aggregation stays on unless
     * graphite.aggregation.disable equals true (any case), which is how Boolean.getBoolean reads
     * it.
     */
    @Bean
    @Scope("prototype")
    GraphiteEventHandler graphiteEventHandler() throws IOException {
        GraphiteEventHandler.Builder graphiteHandlerBuilder = new GraphiteEventHandler.Builder();
        graphiteHandlerBuilder.host(getHostname(GRAPHITE_SERVER))
                .port(getPort(GRAPHITE_SERVER, 2003))
                .aggregationEnabled(!Boolean.getBoolean("graphite.aggregation.disable"))
                .specialHostsFilePath(System.getProperty("graphite.special.hosts.file"));
        return graphiteHandlerBuilder.build();
    }

    /**
     * Prototype scope makes the container create a new handler each time one of these handler
     * beans is requested; every handler bean below uses the same scope.
     */
    @Bean
    @Scope("prototype")
    MerlinEventHandler merlinEventHandler() {
        return new MerlinEventHandler();
    }

    /**
     * The port defaults to 4242 when OPENTSDB_SERVER has no colon.
     */
    @Bean
    @Scope("prototype")
    OpenTsdbEventHandler openTsdbEventHandler() {
        return new OpenTsdbEventHandler(getHostname(OPENTSDB_SERVER), getPort(OPENTSDB_SERVER, 4242));
    }

    /**
     * The port defaults to 5672 when RABBITMQ_SERVER has no colon.
     */
    @Bean
    @Scope("prototype")
    RabbitEventHandler rabbitEventHandler() {
        return new RabbitEventHandler(getHostname(RABBITMQ_SERVER), getPort(RABBITMQ_SERVER, 5672));
    }

    /**
     * The comma-separated bootstrap list is passed through without splitting; the topic falls back
     * to valid-events.
     */
    @Bean
    @Scope("prototype")
    KafkaEventHandler kafkaEventHandler() {
        return new KafkaEventHandler(KAFKA_BOOTSTRAP_SERVERS, KAFKA_TOPIC);
    }

    /**
     * Uses the role-assuming provider when a role ARN property exists, otherwise the SDK provider
     * that reads credentials from environment variables.
     */
    @Bean
    @Scope("prototype")
    KinesisEventHandler kinesisEventHandler() {
        return new KinesisEventHandler(new KinesisConfigurationProviderImpl()
                .withTopic(KINESIS_TOPIC)
                .withAwsCredentials(SHOULD_ASSUME_KINESIS_ROLE ?
                        assumeKinesisOutputRole(awsClientConfig) :
                        new EnvironmentVariableCredentialsProvider()));
    }

    @Bean
    @Scope("prototype")
    AvroEventHandler avroEventHandler() {
        return new AvroEventHandler(awsClientConfig);
    }

    /**
     * Returns the text before the first colon, e.g. "mq-host:5673" gives "mq-host"; with no colon,
     * or a colon at index 0, the whole string is returned. Callers pass only values already
     * checked for null.
     */
    private static String getHostname(String serverName) {
        int colonIndex = serverName.indexOf(":");
        return colonIndex > 0 ? serverName.substring(0, colonIndex) : serverName;
    }

    /**
     * Parses the text after the first colon, e.g. "mq-host:5673" gives 5673; with no colon, or a
     * colon at index 0, the default is used. An empty or non-numeric suffix such as "mq-host:"
     * makes Integer.parseInt throw NumberFormatException out of the bean method.
     */
    private static int getPort(String serverName, int defaultPort) {
        int colonIndex = serverName.indexOf(":");
        return colonIndex > 0 ? Integer.parseInt(serverName.substring(colonIndex + 1)) : defaultPort;
    }

    /**
     * Returns a provider that assumes the configured role and caches the session credentials,
     * fetching new ones at most once per MIN_MILLIS_BETWEEN_CRED_REFRESHES.
     */
    private static AWSCredentialsProvider assumeKinesisOutputRole(final AwsClientConfig awsClientConfig) {
        return new AWSCredentialsProvider()
        {
            // Starts at minus the refresh gap so the first getCredentials call always refreshes:
            // with currentTimeMillis at zero or more, the difference is at least 1000.
            private long systemTimeAtLastRefresh = -MIN_MILLIS_BETWEEN_CRED_REFRESHES;
            // Null until the first successful refresh.
            private AWSCredentials sessionCredentials;

            @Override
            public AWSCredentials getCredentials()
            {
                // Example: after a refresh at 5000 ms, a call at 5600 ms returns the cached
                // credentials (600 < 1000), and a call at 6000 ms refreshes again (1000 >= 1000).
                if (tooLongSinceLastRefresh())
                {
                    refresh();
                }
                return sessionCredentials;
            }

            @Override
            public void refresh()
            {
                // Both fields are assigned only after STS returns; if the call throws, the old
                // credentials and timestamp stay, so the next getCredentials call retries at once.
                this.sessionCredentials = refreshSessionCredentials();
                this.systemTimeAtLastRefresh = System.currentTimeMillis();
            }

            private AWSCredentials refreshSessionCredentials()
            {
                // Uses the base AWS credentials from awsClientConfig to call STS; a new client is
                // created on every refresh and shut down after it.
                AWSSecurityTokenServiceClient stsClient =
                        new AWSSecurityTokenServiceClient(awsClientConfig.getAwsCredentials(),
                                awsClientConfig.getAwsClientConfiguration());
                Credentials credentials;
                try
                {
                    // The session name is fixed; any exception from assumeRole propagates to the
                    // caller after the finally block shuts the client down.
                    credentials = stsClient.assumeRole(new AssumeRoleRequest()
                            .withRoleArn(KINESIS_OUTPUT_ROLE_ARN)
                            .withRoleSessionName("analytics-server"))
                            .getCredentials();
                }
                finally
                {
                    stsClient.shutdown();
                }

                // Copies the temporary key pair and session token into a credentials object the
                // SDK clients accept.
                return new BasicSessionCredentials(credentials.getAccessKeyId(),
                        credentials.getSecretAccessKey(),
                        credentials.getSessionToken());
            }

            private boolean tooLongSinceLastRefresh()
            {
                return System.currentTimeMillis() - systemTimeAtLastRefresh >= MIN_MILLIS_BETWEEN_CRED_REFRESHES;
            }
        };
    }
}
