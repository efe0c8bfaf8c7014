/*
 * Launches a Node process with the test port and stream name, and waits until its output reports
 * the stream before any test runs. The test then runs the Spring-built handlers on one event and
 * reads the first shard back through an AWS SDK client. The record must start with the 4-byte
 * schema id 2 and decode, through EventDeserializer and DefaultSchemaProvider, to the event that
 * was sent.
 */
package com.atlassian.analytics.server.kinesis;

import com.amazonaws.SDKGlobalConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.Record;
import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.serialization.DefaultSchemaProvider;
import com.atlassian.analytics.event.serialization.EventDeserializer;
import com.atlassian.analytics.server.AwsClientConfig;
import com.atlassian.analytics.server.handler.EventHandlers;
import com.atlassian.analytics.server.handler.HandlerConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertEquals;

/**
 * The Kinesis handler as HandlerConfig builds it, against the stand-in that stubs/kinesis-server.js
 * runs on FAKE_KINESIS_PORT (set for the tests in the pom).
 */
public class KinesisEventHandlerTest
{
    private static final String STREAM = "analytics-test";
    /**
     * Keeps what follows the last colon, so host:4567 gives 4567 and a bare 4567 stays as is; an
     * unset variable makes class loading fail.
     */
    private static final String PORT = System.getenv("FAKE_KINESIS_PORT").replaceAll(".*:", "");
    private static final Process STAND_IN;

    static
    {
        try
        {
            // Standard error is merged into the stream read below, so one reader sees all of the
            // process output.
            STAND_IN = new ProcessBuilder("node", "../stubs/kinesis-server.js", PORT, STREAM).redirectErrorStream(true).start();
            final BufferedReader output = new BufferedReader(new InputStreamReader(STAND_IN.getInputStream()));
            // Echoes output until a line starting with CreateStream; if the process ends first,
            // readLine gives null and the resulting exception fails class loading.
            for (String line = output.readLine(); !line.startsWith("CreateStream"); line = output.readLine())
            {
                System.out.println(line);
            }
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("kinesis.topic", STREAM);
        // The client below talks https to localhost, so SDK certificate checks are switched off.
        System.setProperty(SDKGlobalConfiguration.DISABLE_CERT_CHECKING_SYSTEM_PROPERTY, "true");
    }

    @AfterClass
    public static void stopStandIn()
    {
        STAND_IN.destroy();
    }

    @Test
    public void sendsEventFramedWithSchemaId() throws Exception
    {
        final EventMessage event = EventMessage.newBuilder().setName("kinesis.event").setProduct("jira").build();
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(AwsClientConfig.class, HandlerConfig.class))
        {
            context.getBean(EventHandlers.class).forEach(handler -> handler.handle(event));

            final AmazonKinesis kinesis = AmazonKinesisClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration("https://localhost:" + PORT, "us-east-1")).build();
            final GetRecordsRequest fromStart = new GetRecordsRequest().withShardIterator(
                    kinesis.getShardIterator(STREAM, "shardId-000000000000", "TRIM_HORIZON").getShardIterator());
            List<Record> records = kinesis.getRecords(fromStart).getRecords();
            // Up to 100 retries with 100 ms sleeps, about 10 seconds; the same iterator is reused,
            // so each call reads from the start again. If still empty, records.get(0) throws.
            for (int i = 0; i < 100 && records.isEmpty(); i++, Thread.sleep(100))
            {
                records = kinesis.getRecords(fromStart).getRecords();
            }

            final ByteBuffer data = records.get(0).getData();
            final byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            // ByteBuffer reads big-endian, so the first four bytes must encode 2.
            assertEquals(2, ByteBuffer.wrap(bytes).getInt());
            assertEquals(event, new EventDeserializer().deserialize(bytes, DefaultSchemaProvider.instance()));
        }
    }
}
