/*
 * Starts two copies of the example in one JVM, each with the other's address in its Ribbon lists.
 * Requests through the first copy's endpoints open the SERVICE, INSTANCE and API breakers for each
 * way of calling. Before each test, the breaker rules are reset from the first context's
 * properties, so breakers opened by one test do not refuse the next.
 */
package org.springframework.tsf.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.tsf.circuitbreaker.config.CircuitBreakerRuleProperties;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The example started twice, as its README starts it: the instance on the second port fails /flaky.
 * Calls go through the first one.
 */
class ExampleApplicationTest {

    static ConfigurableApplicationContext first;
    static ConfigurableApplicationContext second;
    static String base;
    static int firstPort;
    final TestRestTemplate http = new TestRestTemplate();

    static int freePort() throws IOException {
        // Opens and closes a socket on port 0 to learn a port that was free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static ConfigurableApplicationContext start(int port, String servers, boolean flaky) throws IOException {
        // All three service names resolve to the same two servers; Consul and the event master
        // each get a fresh free port.
        return new SpringApplicationBuilder(ExampleApplication.class).run("--server.port=" + port, "--provider.flaky=" + flaky,
                "--provider.ribbon.listOfServers=" + servers, "--provider-by-instance.ribbon.listOfServers=" + servers,
                "--provider-by-api.ribbon.listOfServers=" + servers, "--spring.cloud.consul.port=" + freePort(),
                "--tsf_event_master_port=" + freePort());
    }

    @BeforeAll
    static void startBoth() throws IOException {
        firstPort = freePort();
        int secondPort = freePort();
        String servers = "localhost:" + firstPort + ",localhost:" + secondPort;
        // Only the second instance fails /flaky.
        first = start(firstPort, servers, false);
        second = start(secondPort, servers, true);
        base = "http://localhost:" + firstPort;
    }

    @AfterAll
    static void stopBoth() {
        second.close();
        first.close();
    }

    /** Each test starts from the example's rules with fresh breakers. */
    @BeforeEach
    void freshBreakers() {
        // The service is reached through its static getInstance, so the rules are read from the
        // first context and applied to that one shared service.
        CircuitBreakerService.getInstance().updateCircuitBreakerRule(first.getBean(CircuitBreakerRuleProperties.class).getRules());
    }

    ResponseEntity<String> get(String path) {
        return http.getForEntity(base + path, String.class);
    }

    void callTimes(String path, int times) {
        for (int i = 0; i < times; i++) {
            get(path);
        }
    }

    void assertRefused(String path, String isolationLevel) {
        ResponseEntity<String> refused = get(path);
        assertThat(refused.getStatusCodeValue()).isEqualTo(500);
        assertThat(refused.getBody()).contains("[Circuit Breaker Exception]IsolationLevel = " + isolationLevel)
                .contains("circuit-breaker is in OPEN state.");
    }

    @Test
    void feignCallsOpenTheServiceRuleAndAreThenRefused() {
        assertThat(get("/feign/provider/ok").getBody()).startsWith("ok from");
        callTimes("/feign/provider/fail", 4);
        assertRefused("/feign/provider/ok", "SERVICE");
    }

    @FeignClient(name = "direct", url = "http://localhost:${server.port}")
    interface Direct {
        @GetMapping("/ok")
        String ok();
    }

    @Test
    void feignClientWithUrlCallsItsUrlDirectly() {
        // A Feign client with a url skips Ribbon, so the answer always comes from the first
        // instance's port.
        assertThat(first.getBean(Direct.class).ok()).isEqualTo("ok from " + firstPort);
    }

    @Test
    void instanceRuleLeavesTheFailingInstanceOutWhileTheOtherServes() {
        // Ribbon spreads these calls over both instances, so the second instance's failures open
        // its instance breaker.
        callTimes("/feign/provider-by-instance/flaky", 4);
        for (int i = 0; i < 4; i++) {
            // With the second instance left out, all four calls are answered by the first one.
            assertThat(get("/feign/provider-by-instance/flaky").getBody()).isEqualTo("ok from " + firstPort);
        }
    }

    @Test
    void apiRuleRefusesOnlyTheFailingPath() {
        callTimes("/feign/provider-by-api/users/fail", 4);
        assertRefused("/feign/provider-by-api/users/1", "API");
        assertThat(get("/feign/provider-by-api/ok").getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void restTemplateAndAsyncRestTemplateOutcomesReachTheBreaker() {
        callTimes("/rest/provider/fail", 4);
        assertRefused("/rest/provider/ok", "SERVICE");

        // Resets the breakers, so the async calls must open the breaker again by themselves.
        freshBreakers();
        callTimes("/async/provider/fail", 4);
        assertRefused("/async/provider/ok", "SERVICE");
    }

    @Test
    void zuulRouteOpensTheBreakerAndIsThenRefused() {
        assertThat(get("/proxy/ok").getBody()).startsWith("ok from");
        callTimes("/proxy/fail", 4);
        assertRefused("/proxy/ok", "SERVICE");
    }
}
