/*
 * Starts the s3rver Node process on the port taken from FAKE_S3_PORT with one bucket, blocking
 * until it prints that it is listening, and plants a stray file under a temporary root before any
 * handler exists. System properties then point the Avro handler at that bucket and root with a 500
 * ms timeout. The single test checks that the stray file is uploaded and deleted by the time the
 * context has started, then feeds two events through every configured handler and waits for one
 * snappy-compressed Avro file under valid/ holding both events, and for the local valid directory
 * to disappear.
 */
package com.atlassian.analytics.server.handler;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.AwsClientConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.specific.SpecificDatumReader;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The Avro handler as HandlerConfig builds it, uploading to the s3rver that stubs/ installs, on
 * FAKE_S3_PORT (set for the tests in the pom).
 */
public class AvroEventHandlerTest
{
    private static final String BUCKET = "analytics";
    private static final String PORT = System.getenv("FAKE_S3_PORT").replaceAll(".*:", "");
    private static final File ROOT;
    private static final Process S3;

    static
    {
        try
        {
            ROOT = Files.createTempDirectory("avro").toFile();
            // A file already under the root before startup; its expected key is its relative path
            // left/behind.avro.snappy.
            final File orphan = new File(ROOT, "left/behind.avro.snappy");
            orphan.getParentFile().mkdirs();
            Files.write(orphan.toPath(), new byte[] {1, 2, 3});
            // The script path is resolved against the working directory, so the tests must run
            // from the module folder beside stubs.
            S3 = new ProcessBuilder("node", "../stubs/node_modules/s3rver/bin/s3rver.js", "-p", PORT, "-a", "localhost",
                    "-d", Files.createTempDirectory("s3").toString(),
                    "--configure-bucket", BUCKET).redirectErrorStream(true).start();
            final BufferedReader output = new BufferedReader(new InputStreamReader(S3.getInputStream()));
            // Echoes startup output until a line contains listening; if the process exits first,
            // readLine returns null, the contains call throws and the class fails to load.
            for (String line = output.readLine(); !line.contains("listening"); line = output.readLine())
            {
                System.out.println(line);
            }
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("upload.avro.bucket", BUCKET);
        System.setProperty("avrohandler.tempfileroot", ROOT.getPath());
        // A short timeout lets the upload happen within the test's wait of up to ten seconds.
        System.setProperty("avrohandler.timeoutms", "500");
        System.setProperty("avrohandler.host", "testhost");
    }

    @AfterClass
    public static void stopS3()
    {
        S3.destroy();
    }

    @Test
    public void uploadsOrphansAtStartAndAgedPartitionFiles() throws Exception
    {
        // A separate client with the credentials and endpoint s3rver accepts, used only to read
        // back what the handler uploaded.
        final AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER")))
                .withEndpointConfiguration(new EndpointConfiguration("http://localhost:" + PORT, "us-east-1"))
                .withPathStyleAccessEnabled(true).build();
        final List<EventMessage> events = new ArrayList<EventMessage>();
        for (String name : new String[] {"first", "second"})
        {
            events.add(EventMessage.newBuilder().setName(name).setReceivedTime(System.currentTimeMillis()).build());
        }

        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(AwsClientConfig.class, HandlerConfig.class))
        {
            assertArrayEquals(new byte[] {1, 2, 3}, s3.getObject(BUCKET, "left/behind.avro.snappy").getObjectContent().readAllBytes());
            assertFalse(new File(ROOT, "left/behind.avro.snappy").exists());

            context.getBean(EventHandlers.class).forEach(handler -> events.forEach(handler::handle));

            List<S3ObjectSummary> uploaded = s3.listObjects(BUCKET, "valid/").getObjectSummaries();
            // Polls up to 100 times, 100 ms apart, because the upload happens only after the
            // handler's timeout.
            for (int i = 0; i < 100 && uploaded.isEmpty(); i++, Thread.sleep(100))
            {
                uploaded = s3.listObjects(BUCKET, "valid/").getObjectSummaries();
            }
            assertEquals(1, uploaded.size());
            // The key starts with the valid/ prefix followed by a year= partition folder.
            assertThat(uploaded.get(0).getKey(), startsWith("valid/year="));
            final List<EventMessage> read = new ArrayList<EventMessage>();
            try (DataFileStream<EventMessage> file = new DataFileStream<EventMessage>(
                    s3.getObject(BUCKET, uploaded.get(0).getKey()).getObjectContent(),
                    new SpecificDatumReader<EventMessage>(EventMessage.class)))
            {
                // avro.codec is the container file's codec metadata entry.
                assertEquals("snappy", file.getMetaString("avro.codec"));
                file.forEach(read::add);
            }
            // Both events must come back in order from the one file.
            assertEquals(events, read);
            // Polled as well, because removal of the local directory can trail the upload.
            for (int i = 0; i < 50 && new File(ROOT, "valid").exists(); i++)
            {
                Thread.sleep(100);
            }
            assertFalse(new File(ROOT, "valid").exists());
        }
    }
}
