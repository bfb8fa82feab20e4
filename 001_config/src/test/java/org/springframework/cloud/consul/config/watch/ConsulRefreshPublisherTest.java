/*
 * Runs the refresh auto-configuration through ApplicationContextRunner on two paths: data
 * published before any context exists, and refreshes published while a context runs. The test
 * order is fixed because the publisher keeps process-wide state. The first test checks that early
 * data reaches only one context, so the second test starts with nothing pending.
 */
package org.springframework.cloud.consul.config.watch;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.consul.config.controller.ConfigBaseController;
import org.springframework.cloud.consul.config.controller.ConsulPropertyCache;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.MapPropertySource;

/**
 * Both paths of a Consul config refresh through the auto-configuration. The publisher's state is
 * process-wide, so the path before any context runs first.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsulRefreshPublisherTest {

    /**
     * Each run builds a fresh context holding only this auto-configuration, so every run gets a
     * new listener.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConsulRefreshAutoConfiguration.class));

    /**
     * Arguments alternate key and value, so composite("a","1","b","2") gives {a=1,b=2} in
     * insertion order, which containsExactly depends on. An odd count reads past the array end and
     * throws.
     */
    private static CompositePropertySource composite(String... keysAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        CompositePropertySource composite = new CompositePropertySource("consul");
        composite.addPropertySource(new MapPropertySource("config/app/", data));
        return composite;
    }

    @Test
    @Order(1)
    void dataPublishedBeforeTheContextReachesTheListenerOnce() {
        ConsulRefreshPublisher.publishConsulConfigRefreshEvent(this, composite("a", "1", "b", "2"));
        runner.run(context -> {
            assertThat(context).hasSingleBean(ConfigBaseController.class);
            assertThat(context.getBean(ConsulRefreshEventListener.class).getConsulConfigData()).containsExactly(
                    entry("a", "1"), entry("b", "2"));
        });
        // A second context sees an empty map, which shows that the early data was handed over once
        // only.
        runner.run(context -> assertThat(context.getBean(ConsulRefreshEventListener.class).getConsulConfigData()).isEmpty());
    }

    @Test
    @Order(2)
    void refreshesWhileRunningReachTheListenerWithTheirChanges(CapturedOutput output) {
        runner.run(context -> {
            ConsulRefreshEventListener listener = context.getBean(ConsulRefreshEventListener.class);
            ConsulRefreshPublisher.publishConsulConfigRefreshEvent(this, composite("a", "1", "b", "2"));
            // This replaces {a=1,b=2} with {c=4,b=3}, which produces the diff asserted in the log
            // below.
            ConsulRefreshPublisher.publishConsulConfigRefreshEvent(this, composite("c", "4", "b", "3"));
            assertThat(listener.getConsulConfigData()).containsExactly(entry("c", "4"), entry("b", "3"));
            // The cache holds only the keys of the latest publish.
            assertThat(ConsulPropertyCache.getInstance().getCache()).containsExactlyInAnyOrder("c", "b");
            assertThat(output).contains("added: [c], changed: [b], removed: [a]");

            // A null source leaves the listener with an empty map.
            ConsulRefreshPublisher.publishConsulConfigRefreshEvent(this, null);
            assertThat(listener.getConsulConfigData()).isEmpty();
        });
    }
}
