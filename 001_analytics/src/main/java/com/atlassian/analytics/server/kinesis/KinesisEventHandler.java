/*
 * Serializes each analytics event with its schema id and passes the bytes to an asynchronous
 * Kinesis producer, which is built once per handler from the configuration provider. Sending does
 * not wait for delivery, and failures arrive later through a callback that only logs them. All
 * records from one handler use the same random partition key.
 */
package com.atlassian.analytics.server.kinesis;

import com.amazonaws.services.kinesis.producer.KinesisProducer;
import com.amazonaws.services.kinesis.producer.UserRecordResult;
import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.serialization.EventSerializer;
import com.atlassian.analytics.server.handler.SimpleEventHandler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisEventHandler implements SimpleEventHandler {
    private static final Logger log = LoggerFactory.getLogger(KinesisEventHandler.class);
    // Initial guestimate
    private static final int PROBABLE_MESSAGE_SIZE = 512;

    private final KinesisConfigurationProvider kinesisConfigurationProvider;
    private final KinesisProducer producer;
    private final EventSerializer serializer = new EventSerializer();
    private final String key; // partition key, required by kinesis

    public KinesisEventHandler(KinesisConfigurationProvider kinesisConfigurationProvider) {
        this.kinesisConfigurationProvider = kinesisConfigurationProvider;
        // Building the producer calls getKinesisProducerConfiguration, so the provider's topic and
        // credentials must already be set or this constructor throws.
        producer = new KinesisProducer(this.kinesisConfigurationProvider.getKinesisProducerConfiguration());
        // The key is fixed for the handler's lifetime, so Kinesis routes every record this handler
        // sends to the same shard.
        key = Integer.toString(new Random().nextInt()); // give every handler a random key
    }

    @Override
    public void handle(EventMessage analyticsEvent) {
        try {
            // 512 bytes is only the starting capacity, and the stream grows for larger events.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(PROBABLE_MESSAGE_SIZE);
            serializer.serializeWithSchemaId(analyticsEvent, baos);
            ByteBuffer data = ByteBuffer.wrap(baos.toByteArray());
            ListenableFuture<UserRecordResult> result = producer.addUserRecord(kinesisConfigurationProvider.getTopic(), key, data);
            // The direct executor runs the callback on whichever thread completes the future, so
            // the callback must stay short.
            Futures.addCallback(result, new FutureCallback<UserRecordResult>() {
                @Override
                public void onSuccess(UserRecordResult result) {
                    // noop for now
                }

                @Override
                public void onFailure(Throwable t) {
                    log.error("Event failed to be submitted to Kinesis", t);
                }
            }, MoreExecutors.directExecutor());
            // This is logged once the producer has accepted the record, before Kinesis confirms
            // it.
            log.debug("Sent to kinesis: " + analyticsEvent.toString());
        } catch (IOException e) {
            // A serialization error ends here, and the event is not sent.
            log.error("Failed to send event",e);
        }
    }

    @Override
    public Map<String, String> getStatus() {
        return Collections.singletonMap("status", "OK");
    }
}
