/*
 * Starts the gateway against a local HTTP provider, opens its circuit breaker through failing
 * routed calls, and checks that the next call is refused with the breaker's message.
 */
package org.springframework.tsf.example.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;

class GatewayApplicationTest {

    @Test
    void failingRoutedCallsOpenTheBreakerAndTheNextIsRefused() throws Exception {
        // A provider that fails /fail and answers anything else.
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/", exchange -> {
            // A length of -1 sends the status without a body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        provider.start();
        // server.port 0 takes any free port, read back as local.server.port; Ribbon's static list
        // points the provider route at the local server.
        try (ConfigurableApplicationContext gateway = new SpringApplicationBuilder(GatewayApplication.class).run("--server.port=0",
                "--provider.ribbon.listOfServers=127.0.0.1:" + provider.getAddress().getPort(), "--spring.cloud.consul.port=1",
                "--tsf_event_master_port=1")) {
            TestRestTemplate http = new TestRestTemplate();
            String base = "http://localhost:" + gateway.getEnvironment().getProperty("local.server.port") + "/provider";
            assertThat(http.getForEntity(base + "/ok", String.class).getStatusCodeValue()).isEqualTo(200);
            // Four provider failures open the SERVICE breaker.
            for (int i = 0; i < 4; i++) {
                assertThat(http.getForEntity(base + "/fail", String.class).getStatusCodeValue()).isEqualTo(500);
            }
            // /ok would return 200 from the provider, so a 500 here comes from the gateway
            // refusing the call.
            ResponseEntity<String> refused = http.getForEntity(base + "/ok", String.class);
            assertThat(refused.getStatusCodeValue()).isEqualTo(500);
            assertThat(refused.getBody()).contains("[Circuit Breaker Exception]IsolationLevel = SERVICE").contains("circuit-breaker is in OPEN state.");
        } finally {
            provider.stop(0);
        }
    }
}
