/*
 * Serializes each event with its schema id into a byte array and publishes it over one lazily
 * opened connection and channel. The channel field doubles as the connected flag: while it is
 * null, handle opens a connection, creates a channel and declares the exchange before publishing.
 * Any IOException, TimeoutException or RuntimeException is logged, recorded in lastStatus for
 * getStatus, and ends in disconnect, which clears both fields so the following event reconnects.
 * Serialization runs before the connection check, so an event that fails to serialize also drops
 * the connection.
 */
package com.atlassian.analytics.amqp;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.serialization.EventSerializer;
import com.atlassian.analytics.server.handler.SimpleEventHandler;
import com.google.common.collect.ImmutableMap;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes each event, framed with its schema id, to the durable fanout exchange "analytics". The
 * broker is connected to on the first event, and again on the next event after a failure.
 */
public class RabbitEventHandler implements SimpleEventHandler
{
    private static final Logger log = LoggerFactory.getLogger(RabbitEventHandler.class);
    private static final String EXCHANGE = "analytics";
    /**
     * Only the initial buffer capacity; ByteArrayOutputStream grows past it for larger events.
     */
    private static final int PROBABLE_MESSAGE_SIZE = 512;

    private final ConnectionFactory factory = new ConnectionFactory();
    private final EventSerializer serializer = new EventSerializer();
    /**
     * Set on every handle call and read by getStatus; it reads OK until the first failure and
     * again after the next successful publish.
     */
    private final AtomicReference<String> lastStatus = new AtomicReference<String>("OK");
    private Connection connection;
    private Channel channel;

    public RabbitEventHandler(String host, int port)
    {
        factory.setHost(host);
        factory.setPort(port);
    }

    @Override
    public void handle(EventMessage event)
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(PROBABLE_MESSAGE_SIZE);
            serializer.serializeWithSchemaId(event, baos);
            if (channel == null)
            {
                connection = factory.newConnection();
                channel = connection.createChannel();
                // Redeclared on each new connection with fanout type and durable true; a fanout
                // exchange ignores the empty routing key below and copies each message to every
                // bound queue.
                channel.exchangeDeclare(EXCHANGE, "fanout", true);
            }
            channel.basicPublish(EXCHANGE, "", null, baos.toByteArray());
            lastStatus.set("OK");
        }
        catch (IOException | TimeoutException | RuntimeException e)
        {
            log.error("Failed to publish event " + event.getName() + " to RabbitMQ at " + factory.getHost() + ":" + factory.getPort(), e);
            lastStatus.set("Failed to publish to RabbitMQ: " + e.getMessage());
            disconnect();
        }
    }

    private void disconnect()
    {
        try
        {
            if (connection != null)
            {
                // abort closes the connection without throwing even when it is already broken, and
                // the finally clears both fields in every case, so the next handle starts from
                // scratch.
                connection.abort();
            }
        }
        finally
        {
            connection = null;
            channel = null;
        }
    }

    @Override
    public Map<String, String> getStatus()
    {
        return ImmutableMap.of("status", lastStatus.get());
    }

    @Override
    public String toString()
    {
        return "RabbitEventHandler(" + factory.getHost() + ":" + factory.getPort() + ")";
    }
}
