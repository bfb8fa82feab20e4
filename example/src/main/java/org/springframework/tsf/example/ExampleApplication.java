/*
 * Runs as both caller and downstream in one application. The call endpoint takes a way and a
 * service name from the path and then calls the rest of the path on that service by Feign, by a
 * load-balanced RestTemplate, or by a load-balanced AsyncRestTemplate. Zuul adds the proxy route.
 * The provider endpoints answer slowly, fail, or succeed as the request and the provider.flaky
 * property dictate. Error bodies carry the root-cause message, so the breaker's refusal text
 * reaches the client.
 */
package org.springframework.tsf.example;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.consul.config.watch.ConsulRefreshPublisher;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.WebRequest;

/**
 * Loads both parts. It is the downstream "provider" too (/ok, /fail, /slow, /flaky, /users/{id}),
 * reached through Ribbon under three service names, and calls it by Feign, RestTemplate,
 * AsyncRestTemplate (/feign|rest|async/{service}/{path}) and through Zuul (/proxy/{path}).
 */
@SpringBootApplication
@EnableFeignClients
@EnableZuulProxy
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        // Consul config data published before the context exists, then a changed one after.
        ConsulRefreshPublisher.publishConsulConfigRefreshEvent("example", consulConfig("greeting", "hello", "timeout", "1000", "retries", "3"));
        SpringApplication.run(ExampleApplication.class, args);
        ConsulRefreshPublisher.publishConsulConfigRefreshEvent("example", consulConfig("greeting", "hello", "timeout", "2000", "color", "blue"));
    }

    /**
     * Takes alternating keys and values, so it needs an even number of arguments; an odd count
     * throws on the last key. LinkedHashMap keeps the order the keys were given in.
     */
    static CompositePropertySource consulConfig(String... keysAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        CompositePropertySource composite = new CompositePropertySource("consul");
        composite.addPropertySource(new MapPropertySource("config/example/", data));
        return composite;
    }

    @Value("${server.port}")
    private int port;

    @Value("${provider.flaky:false}")
    private boolean flaky;

    @Autowired
    private Downstream downstream;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AsyncRestTemplate asyncRestTemplate;

    @FeignClient(name = "provider")
    interface Downstream {
        /**
         * Feign uses the URI argument as the whole target, so one client reaches any service name
         * and path.
         */
        @GetMapping
        String get(URI uri);
    }

    /**
     * LoadBalanced makes the host in each URL a service name that Ribbon resolves to an instance.
     */
    @Bean
    @LoadBalanced
    static RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    @LoadBalanced
    static AsyncRestTemplate asyncRestTemplate() {
        return new AsyncRestTemplate();
    }

    /**
     * Error answers carry the message of the root cause, such as the circuit breaker's refusal.
     */
    @Bean
    DefaultErrorAttributes errorAttributes() {
        return new DefaultErrorAttributes() {
            @Override
            public Map<String, Object> getErrorAttributes(WebRequest request, ErrorAttributeOptions options) {
                Map<String, Object> attributes = super.getErrorAttributes(request, options);
                Throwable error = getError(request);
                if (error != null) {
                    // Replaces the message with the innermost cause's message, so a wrapped
                    // refusal is shown as the breaker wrote it.
                    attributes.put("message", NestedExceptionUtils.getMostSpecificCause(error).getMessage());
                }
                return attributes;
            }
        };
    }

    @GetMapping("/{way:feign|rest|async}/{service}/**")
    public String call(@PathVariable String way, @PathVariable String service, HttpServletRequest request) throws Exception {
        String url = "http://" + service + request.getRequestURI().substring(way.length() + service.length() + 2);
        if ("feign".equals(way)) {
            return downstream.get(URI.create(url));
        }
        if ("rest".equals(way)) {
            return restTemplate.getForObject(url, String.class);
        }
        // Waits on the future, so this call blocks just like the other two.
        return asyncRestTemplate.getForEntity(url, String.class).get().getBody();
    }

    @GetMapping("/ok")
    public String ok() {
        return "ok from " + port;
    }

    @GetMapping("/fail")
    public ResponseEntity<String> fail() {
        return ResponseEntity.status(500).body("failed at " + port);
    }

    @GetMapping("/slow")
    public String slow() throws InterruptedException {
        // Holds the answer for 1500 ms so callers see a slow call.
        Thread.sleep(1500);
        return "slow from " + port;
    }

    @GetMapping("/flaky")
    public ResponseEntity<String> flaky() {
        // Only the instance started with provider.flaky=true fails this path.
        return ResponseEntity.status(flaky ? 500 : 200).body((flaky ? "failed at " : "ok from ") + port);
    }

    @GetMapping("/users/{id}")
    public ResponseEntity<String> user(@PathVariable String id) {
        // The id fail gets a 500; any other id gets a 200, which lets API rules be tested on one
        // path template.
        return ResponseEntity.status("fail".equals(id) ? 500 : 200).body("user " + id + " from " + port);
    }
}
