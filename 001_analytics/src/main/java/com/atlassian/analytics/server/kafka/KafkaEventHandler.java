/*
 * Publishes events to a Kafka topic as Avro binary prefixed with a schema id from a schema
 * registry. The constructor posts the EventMessage schema to the registry over HTTP; if that gives
 * no id, a background job retries every minute until one arrives and then stops itself. handle
 * drops events while no id is known; otherwise it frames each event and sends it asynchronously
 * through one shared producer, using a random key fixed for each instance. The reported status is
 * always OK.
 */
package com.atlassian.analytics.server.kafka;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.handler.SimpleEventHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class KafkaEventHandler implements SimpleEventHandler
{
    private static final Logger log = LoggerFactory.getLogger(KafkaEventHandler.class);
    /**
     * Initial capacity of the output buffer; larger messages simply grow it.
     */
    private static final int PROBABLE_MESSAGE_SIZE = 512;
    /**
     * First byte of every message, written ahead of the schema id.
     */
    private static final byte MAGIC_BYTE = 0;
    private static final String KAFKA_SCHEMA_REGISTRY_HOST =
            System.getProperty("kafka.schema.registry.host", "http://schema-registry.example:8081");
    /**
     * MessageFormat fills {0} with the topic, e.g. valid-events gives
     * /subjects/valid-events/versions.
     */
    private static final String KAFKA_SCHEMA_REGISTRY_PATH =
            System.getProperty("kafka.schema.registry.path", "/subjects/{0}/versions");

    private final String topic;
    private final KafkaProducer<String, byte[]> producer;
    private final SpecificDatumWriter<EventMessage> dw = new SpecificDatumWriter<>(EventMessage.class);
    private final String key;
    /**
     * Volatile because the retry job writes it on a scheduler thread while handle reads it on
     * callers' threads; null means not yet registered.
     */
    private volatile Integer schemaId;
    private ScheduledFuture<?> scheduledFuture;

    public KafkaEventHandler(String bootstrapServers, String topic)
    {
        this.topic = topic;
        // The topic must be assigned first because registerSchema builds the registry path from
        // it; registration runs synchronously, so construction waits on the HTTP call.
        this.schemaId = registerSchema();
        if (schemaId == null)
        {
            scheduleRegisterSchemaJob();
        }

        Properties producerConfig = new Properties();
        producerConfig.setProperty("bootstrap.servers", bootstrapServers);
        // Asks the producer not to block when its buffer is full.
        producerConfig.setProperty("block.on.buffer.full", "false");
        producerConfig.setProperty("producer.type", "async");
        producer = new KafkaProducer<>(producerConfig, new StringSerializer(), new ByteArraySerializer());

        // One random key per handler instance; with Kafka's default partitioner every record from
        // this instance hashes to the same partition.
        key = Integer.toString(new Random().nextInt());
    }

    private Integer registerSchema()
    {
        try
        {
            // Embeds the schema JSON as a string value by escaping its double quotes.
            String requestBody = " {\"schema\": \"" +
                    EventMessage.getClassSchema().toString().replace("\"", "\\\"") +
                    "\"}";
            log.debug("Schema for registry: " + requestBody);

            String response = Request.Post(KAFKA_SCHEMA_REGISTRY_HOST +
                    MessageFormat.format(KAFKA_SCHEMA_REGISTRY_PATH, topic))
                    .bodyString(requestBody, ContentType.parse("application/vnd.schemaregistry.v1+json; charset=utf-8"))
                    .connectTimeout(15000)
                    .execute()
                    .returnContent()
                    .asString();

            // A non-success HTTP status makes returnContent throw, which lands in one of the catch
            // blocks below.
            return getSchemaIdFromResponse(response);
        }
        catch (IOException e)
        {
            log.error("Couldn't connect to Kafka to register the schema and get the schemaId, " + e.getMessage());
            log.debug("Couldn't connect to Kafka to register the schema and get the schemaId, stacktrace: ", e);
        }
        catch (RuntimeException e)
        {
            log.error("Couldn't connect to Kafka to register the schema and get the schemaId, " + e.getMessage());
            log.debug("Couldn't connect to Kafka to register the schema and get the schemaId: ", e);
        }

        // Null makes the constructor start the retry job, and makes that job try again on its next
        // run.
        return null;
    }

    private Integer getSchemaIdFromResponse(String response)
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            Map<String, String> map = mapper.readValue(response, new TypeReference<HashMap<String, String>>()
            {
            });
            // Example: a body of {"id": 21} yields 21; a body without an id makes
            // Integer.valueOf(null) throw NumberFormatException, which the catch below turns into
            // null.
            return Integer.valueOf(map.get("id"));
        }
        catch (Exception e)
        {
            log.error("Cannot parse the response from the schema registry: " + e.getMessage());
            log.debug("Cannot parse the response from the schema registry; ", e);
            return null;
        }
    }

    private void scheduleRegisterSchemaJob()
    {
        // The default pool size is one thread, and initialize must run before anything is
        // scheduled.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        // The first retry is one minute from now, then one minute after each run ends; the run
        // after a successful registration cancels the job.
        Date nextAttempt = new Date(new Date().getTime() + TimeUnit.MINUTES.toMillis(1));
        scheduledFuture = scheduler.scheduleWithFixedDelay(new Runnable()
        {
            public void run()
            {
                // Once an id is set, the next run cancels the job and shuts the scheduler down.
                if (schemaId == null)
                {
                    schemaId = registerSchema();
                }
                else if ( null != scheduledFuture )
                {
                    scheduledFuture.cancel(false);
                    scheduler.shutdown();
                }

            }
        }, nextAttempt, TimeUnit.MINUTES.toMillis(1));
    }

    @Override
    public void handle(EventMessage event)
    {
        // Events that arrive before registration succeeds are dropped and logged only at debug
        // level.
        if (schemaId == null)
        {
            log.debug("Schema ID is not present, failed to send event: {}", event.toString());
            return;
        }

        try
        {
            // Message layout: magic byte, 4-byte schema id, then the Avro-encoded event
            ByteArrayOutputStream baos = new ByteArrayOutputStream(PROBABLE_MESSAGE_SIZE);
            baos.write(MAGIC_BYTE);
            // ByteBuffer is big-endian, so id 21 is written as the bytes 00 00 00 15 after the
            // leading zero byte.
            baos.write(ByteBuffer.allocate(4).putInt(schemaId).array());

            BinaryEncoder binaryEncoder = EncoderFactory.get().directBinaryEncoder(baos, null);
            dw.write(event, binaryEncoder);
            // Flushing ensures every encoded byte reaches baos before toByteArray copies it.
            binaryEncoder.flush();
            baos.close();

            ProducerRecord<String, byte[]> record = new ProducerRecord<String, byte[]>(topic, key, baos.toByteArray());
            // send is asynchronous and its returned future is not awaited here.
            producer.send(record);
            log.debug("Sent to kafka: " + event.toString());
        }
        catch (IOException e)
        {
            log.error("Failed to send event", e);
        }
    }

    public Map<String,String> getStatus()
    {
        // Always OK, even while no schema id is known and events are being dropped.
        return Collections.singletonMap("status", "OK");
    }
}
