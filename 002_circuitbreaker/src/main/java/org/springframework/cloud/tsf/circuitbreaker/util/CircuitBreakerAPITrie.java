/*
 * Indexes per-API circuit breakers in a trie whose first level is the HTTP method and whose deeper
 * levels are the path segments. buildTrie creates a breaker for every API of each valid strategy
 * and stores a service wrapping it at the node of the API's last segment; search walks the same
 * levels to return that service. Segments written as {name} share one wildcard key that matches
 * any segment on lookup. Nodes are only added, and a later build for the same method and path
 * replaces the stored breaker.
 */
package org.springframework.cloud.tsf.circuitbreaker.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerApi;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.service.ICircuitBreakerService;
import org.springframework.cloud.tsf.circuitbreaker.service.SingleTsfCircuitBreakerService;

public class CircuitBreakerAPITrie {

  private static final Logger logger = LoggerFactory.getLogger(CircuitBreakerAPITrie.class);
  private TrieNode root;

  /**
   * Children are keyed by segment text; circuitBreaker is set only where a registered API path
   * ends, so intermediate nodes keep null.
   */
  private class TrieNode {
    Map<String, TrieNode> children;
    String path;
    ICircuitBreakerService circuitBreaker;
    private static final String TSF_WILDCARD = "#tsf_wildcard#";

    public TrieNode(String path) {
      this.path = path;
      this.children = new HashMap<>();
    }

    /**
     * 得到Node下的subNode
     * @param nodeKey
     * @return
     */
    TrieNode getSubNode(String nodeKey) {
      // An exact segment wins over the wildcard, and the choice at each level is final: a wildcard
      // sibling is not retried if the exact branch misses deeper down.
      if (children.containsKey(nodeKey)) {
        return children.get(nodeKey);
      } else if (children.containsKey(TSF_WILDCARD)) {
        return children.get(TSF_WILDCARD);
      }
      return null;
    }

    /**
     * 获取Node下的subNode， 若SubNode不在则新增
     * @param path
     * @return
     */
    public TrieNode getOrCreateSubNode(String path) {
      // Any segment wrapped in braces, e.g. {id}, maps to the single wildcard child, so
      // /users/{id} and /users/{uid} lead to the same node.
      if (path.startsWith("{") && path.endsWith("}")) {//path variable转换
        path = TSF_WILDCARD;
      }
      if (!children.containsKey(path)) {
        children.putIfAbsent(path, new TrieNode(path));
      }
      return children.get(path);
    }
  }

  public CircuitBreakerAPITrie() {
    this.root = new TrieNode("");
  }

  /**
   * TRIE树根据熔断规则去建立
   * @param rule
   * @param eventConsumers
   */
  public void buildTrie(CircuitBreakerRule rule, Collection<StateTransmitEventConsumer> eventConsumers) {
    String serviceName = rule.getTargetServiceName();
    String targetNamespaceId = rule.getTargetNamespaceId();
    String cbName = CircuitBreakerUtil.append(targetNamespaceId, serviceName);
    for (CircuitBreakerStrategy strategy : rule.getStrategyList()) {
      if (!strategy.validate()) {
        logger.warn("[TSF CIRCUIT BREAKER WARN] Strategy is not valid. Service = {}, {}", cbName, strategy.toString());
        continue;
      }

      for (CircuitBreakerApi api : strategy.getApiList()) {
        try {
          TsfCircuitBreaker circuitBreaker = CircuitBreakerFactory
              .newTsfCircuitBreaker(
                  CircuitBreakerUtil.getApiCircuitBreakerName(targetNamespaceId, serviceName, api.getPath(), api.getMethod()),
                  rule, strategy);

          String method = api.getMethod();
          // A leading slash makes element 0 empty, which the loop starting at index 1 skips;
          // String.split drops trailing empties, so "/" yields no segments and gets no breaker.
          String[] apiPath = api.getPath().split("/");
          //根据method和api path各段来构建Trie
          TrieNode node = root.getOrCreateSubNode(method);

          for (int i = 1; i < apiPath.length; i++) {
            node = node.getOrCreateSubNode(apiPath[i]);
            if (i == apiPath.length - 1) {
              // Set only at the last segment; e.g. GET /users/{id} stores it at root, GET, users,
              // wildcard.
              node.circuitBreaker = new SingleTsfCircuitBreakerService(circuitBreaker, eventConsumers);
            }
          }

          logger.info("[TSF CIRCUIT BREAKER] Service {} API {} circuit breaker strategy updated. {}", cbName, api, strategy.toString());
        } catch (Exception e) {
          logger.error("[TSF CIRCUIT BREAKER ERROR] Service " + cbName + " API " + api + " circuit breaker strategy update fail.", e);
        }
      }

    }
  }

  /**
   * 根据apiName, apiMethod查找熔断器
   * @param method
   * @param api
   * @return
   */
  public ICircuitBreakerService search(String method, String api) {
    String[] apiPath = api.split("/");

    // Example: search("GET", "/users/42") goes root, GET, users; "42" has no exact child, so it
    // falls back to the wildcard node and returns its breaker.
    TrieNode node = root.getSubNode(method);
    for (int i = 1; i < apiPath.length; i++) {
      if (node == null) {
        return null;
      }
      node = node.getSubNode(apiPath[i]);
      if (i == apiPath.length - 1) {
        if (node == null) {
          return null;
        } else {
          return node.circuitBreaker;
        }
      }
    }
    // Reached when the path splits into fewer than two elements, such as "/" or a bare segment, so
    // nothing matches.
    return null;
  }
}
