/*
 * Stand-in for a Kafka schema registry (not served), for local runs and tests: it answers the one
 * call the server's Kafka handler makes, POST /subjects/{subject}/versions with {"schema": "..."},
 * with {"id": n}; the same schema gets the same id, a new one the next id. In memory, localhost only.
 * Usage: java stubs.schemaregistry.SchemaRegistry [PORT]   (default 8081)
 */
package stubs.schemaregistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class SchemaRegistry
{
    private final Map<String, Integer> ids = new HashMap<String, Integer>();
    private final HttpServer server;

    public SchemaRegistry(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/subjects/", this::register);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String answer;
        final JsonNode schema = exchange.getRequestMethod().equals("POST")
                && exchange.getRequestURI().getPath().matches("/subjects/[^/]+/versions")
                ? new ObjectMapper().readTree(exchange.getRequestBody()).get("schema") : null;
        if (schema == null || !schema.isTextual())
        {
            status = 404;
            answer = "{\"error_code\": 404, \"message\": \"Only POST /subjects/{subject}/versions with a schema is served\"}";
        }
        else
        {
            synchronized (ids)
            {
                answer = "{\"id\": " + ids.computeIfAbsent(schema.getTextValue(), s -> ids.size() + 1) + "}";
            }
        }
        final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.schemaregistry.v1+json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        final SchemaRegistry registry = new SchemaRegistry(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Schema registry stand-in on http://localhost:" + registry.getPort());
    }
}
