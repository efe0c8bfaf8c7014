/*
 * Starts an in-process ZooKeeper, one Kafka broker on free ports and a schema registry once, in
 * the static initializer, and publishes their addresses as system properties. The test builds the
 * Spring handlers from AwsClientConfig and HandlerConfig, gives one event to every handler, then
 * reads the topic back with a plain consumer. The record must hold a zero byte, then a 4-byte
 * big-endian schema id equal to the registry's id for the EventMessage schema, then the event as
 * Avro binary.
 */
package com.atlassian.analytics.server.kafka;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.AwsClientConfig;
import com.atlassian.analytics.server.handler.EventHandlers;
import com.atlassian.analytics.server.handler.HandlerConfig;
import com.google.common.collect.ImmutableMap;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import scala.Option;
import stubs.schemaregistry.SchemaRegistry;

import static org.junit.Assert.assertEquals;

/**
 * The Kafka handler as HandlerConfig builds it, against a local ZooKeeper, Kafka broker and the
 * schema registry stand-in.
 */
public class KafkaEventHandlerTest
{
    private static final SchemaRegistry REGISTRY;
    private static final String BOOTSTRAP;

    static
    {
        try
        {
            final ServerCnxnFactory zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 10);
            zookeeper.startup(new ZooKeeperServer(Files.createTempDirectory("zk").toFile(), Files.createTempDirectory("zk").toFile(), 500));
            final Properties broker = new Properties();
            broker.put("zookeeper.connect", "localhost:" + zookeeper.getLocalPort());
            broker.put("listeners", "PLAINTEXT://localhost:0");
            broker.put("log.dirs", Files.createTempDirectory("kafka").toString());
            // With a single broker the default replication factor for the consumer-offsets topic
            // cannot be met, so the test consumer's group would not work without this.
            broker.put("offsets.topic.replication.factor", "1");
            final KafkaServer kafka = new KafkaServer(KafkaConfig.fromProps(broker), Time.SYSTEM, Option.empty(), false);
            kafka.startup();
            // The broker was told to listen on port 0, so its real port is only known after
            // startup.
            BOOTSTRAP = "localhost:" + kafka.boundPort(ListenerName.normalised("PLAINTEXT"));
            REGISTRY = new SchemaRegistry(0);
        }
        catch (Exception e)
        {
            // A static initializer cannot throw checked exceptions; wrapping the failure fails
            // class loading and with it every test in the class.
            throw new ExceptionInInitializerError(e);
        }
        // Set after the try block, where BOOTSTRAP and REGISTRY are definitely assigned, and
        // before the test creates its context.
        System.setProperty("kafka.bootstrap.servers", BOOTSTRAP);
        System.setProperty("kafka.topic", "valid-events");
        System.setProperty("kafka.schema.registry.host", "http://localhost:" + REGISTRY.getPort());
    }

    @Test
    public void sendsRecordFramedWithRegisteredSchemaId() throws Exception
    {
        final EventMessage event = EventMessage.newBuilder().setName("streamed").setProduct("jira").build();
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(AwsClientConfig.class, HandlerConfig.class))
        {
            // Every handler in the context gets the event, and the context is closed before the
            // topic is read.
            context.getBean(EventHandlers.class).forEach(handler -> handler.handle(event));
        }

        final Properties config = new Properties();
        config.put("bootstrap.servers", BOOTSTRAP);
        config.put("group.id", "test");
        // The new group has no committed offset and the record was written before subscribing, so
        // starting from the latest offset would miss it.
        config.put("auto.offset.reset", "earliest");
        ConsumerRecord<String, byte[]> record = null;
        try (KafkaConsumer<String, byte[]> consumer =
                     new KafkaConsumer<>(config, new StringDeserializer(), new ByteArrayDeserializer()))
        {
            consumer.subscribe(Collections.singletonList("valid-events"));
            // Up to 30 one-second polls; if nothing arrives, record stays null and record.value()
            // below throws, failing the test.
            for (int i = 0; i < 30 && record == null; i++)
            {
                final ConsumerRecords<String, byte[]> records = consumer.poll(Duration.ofSeconds(1));
                record = records.isEmpty() ? null : records.iterator().next();
            }
        }

        final ByteBuffer bytes = ByteBuffer.wrap(record.value());
        // Byte 0 comes first, then bytes 1 to 4 are read as a big-endian int, so the Avro body
        // starts at offset 5.
        assertEquals(0, bytes.get());
        assertEquals(registeredId(), bytes.getInt());
        assertEquals(event, new SpecificDatumReader<EventMessage>(EventMessage.class).read(null,
                DecoderFactory.get().binaryDecoder(record.value(), 5, record.value().length - 5, null)));
    }

    /** Registering the same schema again answers the id the handler was given. */
    private static int registeredId() throws Exception
    {
        // The schema JSON goes inside a JSON string, so its double quotes are escaped.
        final String body = "{\"schema\": \"" + EventMessage.getClassSchema().toString().replace("\"", "\\\"") + "\"}";
        // Posted under a different subject; the comparison holds only if the registry gives an
        // identical schema the same id.
        final String answer = Request.Post("http://localhost:" + REGISTRY.getPort() + "/subjects/other/versions")
                .bodyString(body, ContentType.APPLICATION_JSON).execute().returnContent().asString();
        // Keeps only the digits of the reply, so {"id":3} becomes 3.
        return Integer.parseInt(answer.replaceAll("\\D", ""));
    }
}
