package org.springframework.cloud.tsf.circuitbreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netflix.loadbalancer.Server;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.event.CircuitBreakerEventCollector;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

import stubs.ConsulKvStub;
import stubs.EventMasterStub;

/**
 * The circuit breaker, through {@link CircuitBreakerService} as the auto-configuration sets
 * it up from src/test/resources/application.yml, with the event master and Consul stand-ins.
 */
@SpringBootTest(classes = CircuitBreakerTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class CircuitBreakerTest {

    /**
     * A bare boot configuration, so the beans under test come only from auto-configuration.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    static final String NS = "ns-test";
    /**
     * The key of an API breaker on a templated path, which is seeded below as open and then looked
     * for in the reported events.
     */
    static final String OLD_API_BREAKER = "ns-test#svc-old#(path='/items/{id}', method='GET')";
    /**
     * The same file the service writes its open breakers to; the first test reads it back.
     */
    static final File OPEN_RULE_FILE = new File(System.getProperty("user.home"), ".tsf/circuitBreaker/openRule.json");
    static final EventMasterStub EVENT_MASTER;
    static final ConsulKvStub CONSUL;
    static final Server A = new Server("10.0.0.1", 80);
    static final Server B = new Server("10.0.0.2", 80);
    /**
     * A static singleton, not a bean, so every test shares its breakers.
     */
    final CircuitBreakerService service = CircuitBreakerService.getInstance();
    @Autowired
    CircuitBreakerEventCollector collector;

    static {
        try {
            // Left open at stop by a previous run: an API breaker on a {id} path, and svc-restart's.
            OPEN_RULE_FILE.getParentFile().mkdirs();
            // openRules holds a whole service rule under its breaker key, and pathParamOpenRules
            // marks the API breaker key as open; both must be in the file before the context reads
            // it.
            Files.write(OPEN_RULE_FILE.toPath(), ("{\"openRules\":{\"ns-test#svc-restart\":{\"targetNamespaceId\":\"ns-test\","
                    + "\"targetServiceName\":\"svc-restart\",\"isolationLevel\":\"SERVICE\",\"strategyList\":[{\"minimumNumberOfCalls\":2}]}},"
                    + "\"pathParamOpenRules\":{\"" + OLD_API_BREAKER + "\":true}}")
                    .getBytes(StandardCharsets.UTF_8));
            // Built in the static block so their ports are known before the DynamicPropertySource
            // suppliers are read.
            EVENT_MASTER = new EventMasterStub(0);
            CONSUL = new ConsulKvStub(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) {
        // Suppliers, so each port is read when the context resolves the property.
        registry.add("tsf_event_master_port", EVENT_MASTER::getPort);
        registry.add("spring.cloud.consul.host", () -> "127.0.0.1");
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
    }

    /**
     * Records failures without first asking for permission, so calls count even while a breaker
     * refuses.
     */
    void fail(String svc, String api, Server instance, int times) {
        for (int i = 0; i < times; i++) {
            service.handleFailedServiceRequest(NS, svc, "GET", api, instance, new RuntimeException("failed"));
        }
    }

    void succeed(String svc, long responseTime, int times) {
        for (int i = 0; i < times; i++) {
            // Asks for permission first, so a refused call fails the test instead of being counted
            // as a success.
            assertTrue(service.tryAcquirePermission(NS, svc, "GET", "/a"));
            service.handleSuccessfulServiceRequest(NS, svc, "GET", "/a", responseTime, A);
        }
    }

    CircuitBreakerState state(String svc) {
        return service.getState(NS, svc, "GET", "/a", A);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, then the deadline, then sleeps 100 ms; with 15000 ms this gives
        // about 150 checks before the assertion fails.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
        }
    }

    /** The reported event of the isolation object with the status, or null. */
    static JsonObject reported(String isolationObject, int status) {
        for (String body : EVENT_MASTER.getBodies()) {
            for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("eventData")) {
                JsonObject event = element.getAsJsonObject();
                if (event.get("status").getAsInt() == status && event.toString().contains("{\"key\":\"isolation_object\",\"value\":\"" + isolationObject + "\"}")) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    void serviceRuleOpensOnFailuresRefusesThenHalfOpensClosesAndIsReported() throws Exception {
        // One success followed by three failures is enough to open this service's breaker.
        succeed("svc-service", 10, 1);
        fail("svc-service", "/a", A, 3);
        assertEquals(CircuitBreakerState.OPEN, state("svc-service"));
        assertFalse(service.tryAcquirePermission(NS, "svc-service", "GET", "/a"));
        // An open breaker is written under its key to the open-rule file.
        assertTrue(new String(Files.readAllBytes(OPEN_RULE_FILE.toPath()), StandardCharsets.UTF_8).contains("\"ns-test#svc-service\""));

        // Lets the open period pass, so the next permitted call leaves the breaker HALF_OPEN.
        Thread.sleep(1100);
        succeed("svc-service", 10, 1);
        assertEquals(CircuitBreakerState.HALF_OPEN, state("svc-service"));
        // Nine more successes close it again; both the trigger (status 1) and the recovery (status
        // 0) must then reach the event master.
        succeed("svc-service", 10, 9);
        assertEquals(CircuitBreakerState.CLOSED, state("svc-service"));
        await(() -> reported("ns-test#svc-service", 1) != null && reported("ns-test#svc-service", 0) != null);
        String trigger = reported("ns-test#svc-service", 1).toString();
        assertTrue(trigger.contains("{\"key\":\"service_name\",\"value\":\"cb-test\"}"), trigger);
        assertTrue(trigger.contains("{\"key\":\"downstream_service\",\"value\":\"svc-service\"}"), trigger);
    }

    @Test
    void eachReportReleasesItsConnection() throws Exception {
        // Reads the process's open file descriptor count through the Unix management bean.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            collector.addCircuitBreakerEvent(0, CircuitBreakerEventCollector.STATUS_TRIGGER, "svc-fd", NS, "fd", "0", "0");
            collector.report();
        }
        // Twenty reports that each kept a connection would leave about 20 more descriptors open;
        // the check allows fewer than 10.
        await(() -> os.getOpenFileDescriptorCount() - before < 10);
    }

    @Test
    void serviceRuleOpensOnSlowCalls() {
        // No call fails, so only the two slower response times can have opened the breaker.
        succeed("svc-slow", 100, 2);
        succeed("svc-slow", 300, 2);
        assertEquals(CircuitBreakerState.OPEN, state("svc-slow"));
    }

    @Test
    void instanceRuleOpensTheFailingInstanceUpToMaxEjectionPercent() {
        // One success on B makes both instances known to the breaker before A fails.
        service.handleSuccessfulServiceRequest(NS, "svc-instance", "GET", "/a", 10, B);
        fail("svc-instance", "/a", A, 2);
        assertEquals(Collections.singleton(A), service.getAllNamespaceOpenInstances("svc-instance", Arrays.asList(A, B)));
        // A second open instance would be 100% of them, past the 50% allowed.
        fail("svc-instance", "/a", B, 2);
        assertEquals(Collections.singleton(A), service.getAllNamespaceOpenInstances("svc-instance", Arrays.asList(A, B)));
    }

    @Test
    void apiRuleRefusesOnlyItsMethodAndPath() {
        // A refusal on /users/9 after failures on /users/7 shows that both paths fall under one
        // API breaker; another method or path stays allowed.
        fail("svc-api", "/users/7", A, 2);
        assertFalse(service.tryAcquirePermission(NS, "svc-api", "GET", "/users/9"));
        assertTrue(service.tryAcquirePermission(NS, "svc-api", "POST", "/users/9"));
        assertTrue(service.tryAcquirePermission(NS, "svc-api", "GET", "/orders/9"));
    }

    @Test
    void breakersOpenAtLastStopAreRecoveredAtStartOrOnTheFirstFastCall() throws Exception {
        // The seeded API breaker is reported as recovered without any call being made.
        await(() -> reported(OLD_API_BREAKER, 0) != null);
        // The seeded svc-restart breaker is recovered by its first fast call.
        succeed("svc-restart", 10, 1);
        await(() -> reported("ns-test#svc-restart", 0) != null);
    }

    @Test
    void breakerOpenedUnderAChangedRuleIsRecoveredOnTheNextFastCall() throws Exception {
        fail("svc-changed", "/a", A, 2);
        assertEquals(CircuitBreakerState.OPEN, state("svc-changed"));
        CircuitBreakerRule changed = new CircuitBreakerRule();
        changed.setTargetNamespaceId(NS);
        changed.setTargetServiceName("svc-changed");
        changed.setIsolationLevel(TsfCircuitBreakerIsolationLevelEnum.SERVICE);
        changed.setStrategyList(Collections.singletonList(new CircuitBreakerStrategy()));
        changed.setUpdateTime("2");
        // A newer updateTime makes the service accept the changed rule, and succeed then shows
        // that calls are allowed again.
        assertTrue(service.updateCircuitBreakerRule(changed));
        succeed("svc-changed", 2000, 1);
        // Reported once anything the slow call queued is.
        collector.addCircuitBreakerEvent(0, CircuitBreakerEventCollector.STATUS_TRIGGER, "marker", NS, "marker", "0", "0");
        await(() -> reported("marker", 1) != null);
        // The slow call recovered nothing, since a marker queued after it has already been
        // reported.
        assertNull(reported("ns-test#svc-changed", 0));
        succeed("svc-changed", 10, 1);
        await(() -> reported("ns-test#svc-changed", 0) != null);
    }

    @Test
    void disablingANamespaceOrAServiceLiftsItsBreakers() {
        service.handleSuccessfulServiceRequest("ns-a", "svc-multi", "GET", "/a", 10, B);
        service.handleFailedServiceRequest("ns-a", "svc-multi", "GET", "/a", A, new RuntimeException());
        service.handleFailedServiceRequest("ns-a", "svc-multi", "GET", "/a", A, new RuntimeException());
        // ns-b comes first in the service's namespaces; once disabled, ns-a must still be looked at.
        service.disableCircuitBreaker("ns-b");
        assertEquals(CircuitBreakerState.UNREGISTERED, service.getState("ns-b", "svc-multi", "GET", "/a", A));
        // Open instances are still found through ns-a after the ns-b breakers are gone.
        assertEquals(Collections.singleton(A), service.getAllNamespaceOpenInstances("svc-multi", Arrays.asList(A, B)));

        assertTrue(service.disableCircuitBreaker("ns-a", "svc-multi"));
        assertEquals(CircuitBreakerState.UNREGISTERED, service.getState("ns-a", "svc-multi", "GET", "/a", A));
        assertTrue(service.getAllNamespaceOpenInstances("svc-multi", Arrays.asList(A, B)).isEmpty());
    }

    @Test
    void rulesFromConsulAreLoadedUpdatedAndDisabled() throws Exception {
        RestTemplate consul = new RestTemplate();
        // Keys under this prefix are the rules for namespace ns-test and application cb-test.
        String prefix = "http://127.0.0.1:" + CONSUL.getPort() + "/v1/kv/circuitbreaker/ns-test/cb-test/";
        String rule = "targetNamespaceId: ns-test\ntargetServiceName: %s\nupdateTime: %d\nisolationLevel: %s\n"
                + "strategyList:\n  - apiList: [{path: /a, method: GET}]\n";
        consul.put(prefix + "svc-consul", String.format(rule, "svc-consul", 1, "SERVICE"));
        // A service gets a CLOSED breaker once its rule is loaded from the key.
        await(() -> state("svc-consul") == CircuitBreakerState.CLOSED);

        // A larger updateTime replaces the rule, here switching it to API isolation.
        consul.put(prefix + "svc-consul", String.format(rule, "svc-consul", 2, "API"));
        await(() -> service.getServiceCircuitIsolationLevel(NS, "svc-consul") == TsfCircuitBreakerIsolationLevelEnum.API);

        // Invalid YAML under one key must not stop a valid key written after it from loading.
        consul.put(prefix + "svc-bad", "targetServiceName: [svc-bad\n");
        consul.put(prefix + "svc-consul2", String.format(rule, "svc-consul2", 1, "SERVICE"));
        await(() -> state("svc-consul2") == CircuitBreakerState.CLOSED);

        consul.delete(prefix + "svc-consul");
        // Deleting the key removes the breaker.
        await(() -> state("svc-consul") == CircuitBreakerState.UNREGISTERED);
    }
}
