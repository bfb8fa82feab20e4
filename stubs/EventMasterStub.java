/*
 * Stand-in for the event master that circuit breaker events are reported to (none can be had
 * here), for the examples and the tests. It takes POST /v1/event/{service}/{instance}?token=...
 * on 127.0.0.1, keeps and prints each body with its path and token, and answers {"retCode":0}.
 * Start: java stubs/EventMasterStub.java [port]   (port 15200 when none is given)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventMasterStub {

    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public EventMasterStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/event/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 15200;
        new EventMasterStub(port);
        System.out.println("Event master stand-in listening on 127.0.0.1:" + port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every body received, oldest first. */
    public List<String> getBodies() {
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            String token = query != null && query.startsWith("token=") ? query.substring("token=".length()) : "";
            System.out.println("POST " + exchange.getRequestURI().getPath() + " token=" + token + " body=" + body);
            bodies.add(body);
            byte[] answer = "{\"retCode\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }
}
