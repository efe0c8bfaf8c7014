/*
 * Starts an in-memory Qpid broker on a free port in the class initializer and sets the
 * rabbitmq.server property to it before any test runs. The first test binds its own temporary
 * queue to the analytics exchange, lets every handler from HandlerConfig handle one event, then
 * polls the queue and checks that the body deserializes back to the same event. The second test
 * builds a handler directly against a closed port and checks that the failure reaches its status.
 */
package com.atlassian.analytics.amqp;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.event.serialization.DefaultSchemaProvider;
import com.atlassian.analytics.event.serialization.EventDeserializer;
import com.atlassian.analytics.server.AwsClientConfig;
import com.atlassian.analytics.server.handler.EventHandlers;
import com.atlassian.analytics.server.handler.HandlerConfig;
import com.google.common.collect.ImmutableMap;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.qpid.server.SystemLauncher;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The RabbitMQ handler as HandlerConfig builds it, against an embedded AMQP 0-9-1 broker.
 */
public class RabbitEventHandlerTest
{
    private static final SystemLauncher BROKER = new SystemLauncher();
    private static final int PORT;

    static
    {
        try
        {
            // The probe socket is closed before startup so the broker can bind the port it found.
            try (ServerSocket free = new ServerSocket(0))
            {
                PORT = free.getLocalPort();
            }
            // The JSON resource on the test class path supplies the initial configuration, and the
            // context map sets the AMQP port and a fresh temporary work directory.
            BROKER.startup(ImmutableMap.of(
                    "type", "Memory",
                    "initialConfigurationLocation", RabbitEventHandlerTest.class.getResource("/qpid-broker.json").toExternalForm(),
                    "context", ImmutableMap.of("qpid.amqp_port", PORT,
                            "qpid.work_dir", Files.createTempDirectory("qpid").toString())));
        }
        catch (Exception e)
        {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped; the
            // class then fails to load and every test errors.
            throw new ExceptionInInitializerError(e);
        }
        // Set in the static initializer, ahead of the Spring context the first test creates.
        System.setProperty("rabbitmq.server", "localhost:" + PORT);
    }

    @AfterClass
    public static void stopBroker()
    {
        BROKER.shutdown();
    }

    @Test
    public void publishesFramedEventToAnalyticsExchange() throws Exception
    {
        final ConnectionFactory factory = new ConnectionFactory();
        factory.setPort(PORT);
        final Channel consumer = factory.newConnection().createChannel();
        // Declaring the exchange here lets the queue bind before the handler has connected; the
        // handler's later declare with the same type and durability succeeds.
        consumer.exchangeDeclare("analytics", "fanout", true);
        // The no-argument declare gives a server-named, exclusive, auto-deleted queue, so each run
        // reads only its own messages.
        final String queue = consumer.queueDeclare().getQueue();
        consumer.queueBind(queue, "analytics", "");
        final EventMessage event = EventMessage.newBuilder().setName("queued").setProduct("jira").build();

        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(AwsClientConfig.class, HandlerConfig.class))
        {
            context.getBean(EventHandlers.class).forEach(handler -> handler.handle(event));
        }

        GetResponse response = null;
        // Polls up to 50 times, 100 ms apart, about five seconds, since delivery is asynchronous
        // and basicGet returns null while the queue is empty.
        for (int i = 0; i < 50 && response == null; i++, Thread.sleep(100))
        {
            response = consumer.basicGet(queue, true);
        }
        assertNotNull(response);
        // Equality with the original event shows the framed body decodes back with no field lost.
        assertEquals(event, new EventDeserializer().deserialize(response.getBody(), DefaultSchemaProvider.instance()));
    }

    @Test
    public void unreachableBrokerShowsInStatus() throws Exception
    {
        // A port just released, so the handler's connection attempt is refused.
        final int closedPort;
        try (ServerSocket free = new ServerSocket(0))
        {
            closedPort = free.getLocalPort();
        }
        final RabbitEventHandler handler = new RabbitEventHandler("localhost", closedPort);

        handler.handle(EventMessage.newBuilder().setName("lost").build());

        // handle swallows the failure, so the status is the only place it shows.
        assertThat(handler.getStatus().get("status"), startsWith("Failed to publish to RabbitMQ"));
    }
}
