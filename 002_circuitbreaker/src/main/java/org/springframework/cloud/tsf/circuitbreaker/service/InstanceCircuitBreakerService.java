/*
 * Keeps one circuit breaker per backend server of a single service and the set of servers
 * currently opened, with a cap on what share of known servers may be open at once. Request
 * outcomes enter through the success and failure handlers, which create a breaker for a server on
 * first use and pass the result to it. Breaker state events go to the registered consumers, among
 * them an InstanceStateConsumer built around this object, whose string-keyed methods change the
 * open and ignored sets. Every write to the shared maps and sets runs under one lock, while
 * breaker lookups read the concurrent map without it. Each call to getOpenInstances may first
 * prune breakers for servers missing from the caller's current list.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.event.InstanceStateConsumer;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

/**
 * 实例熔断
 *
 */
public class InstanceCircuitBreakerService implements ICircuitBreakerService {

    private static final Logger logger = LoggerFactory.getLogger(InstanceCircuitBreakerService.class);
    /**
     * 当前策略
     */
    private CircuitBreakerStrategy strategy;
    /**
     * 规则
     */
    private CircuitBreakerRule rule;
    /**
     * 实例熔断管理
     */
    private Map<Server, TsfCircuitBreaker> instanceMap = new ConcurrentHashMap<>();
    /**
     * hostPort -> Server
     */
    private Map<String, Server> hostIpServerMap = new ConcurrentHashMap<>();
    /**
     * 已经被熔断的实例。
     */
    private Set<Server> openInstances = ConcurrentHashMap.newKeySet();
    /**
     * 原本会被打开，但因为超过了阈值，被忽略的实例
     */
    private Set<Server> ignoreInstances = new HashSet<>();
    /**
     * 容许的最大百分比之后不再熔断。
     */
    private float maxEjectionPercent;
    /**
     * 事件消费者，添加实例事件消费者。
     */
    private Collection<StateTransmitEventConsumer> eventConsumers;
    /**
     * 服务名
     */
    private String serviceName;

    /**
     * 检查间隔
     */
    private static final long CHECK_INTERVAL = 10 * 60 * 1000;
    /**
     * 下次检查时间
     */
    private AtomicLong nextCheckTimestamp = new AtomicLong(System.currentTimeMillis() + CHECK_INTERVAL + new Random(this.hashCode()).nextInt(60 * 1000));
    /**
     * One lock serializes breaker creation, the open and ignored set changes, and pruning;
     * ignoreInstances is a plain HashSet and is only touched under it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Only the first strategy of the rule is used, so the rule's strategy list must not be empty.
     * The percent is turned into a fraction, for example 50 becomes 0.5. The consumers are copied
     * into a new list, the instance consumer is added, and all are sorted by order() before the
     * breakers are given them.
     */
    protected InstanceCircuitBreakerService(CircuitBreakerRule rule,
                                            Collection<StateTransmitEventConsumer> eventConsumers,
                                            String serviceName) {
        this.rule = rule;
        strategy = rule.getStrategyList().get(0);
        this.serviceName = serviceName;
        List<StateTransmitEventConsumer> tempConsumers = eventConsumers == null ? new ArrayList<>() : new ArrayList<>(eventConsumers);
        this.maxEjectionPercent = strategy.getMaxEjectionPercent() / 100F;
        tempConsumers.add(new InstanceStateConsumer(this));
        Collections.sort(tempConsumers, Comparator.comparingInt(StateTransmitEventConsumer::order));
        this.eventConsumers = tempConsumers;
    }

    /**
     * Instance breakers never refuse a call here; open servers are instead reported through
     * getOpenInstances.
     */
    @Override
    public boolean tryAcquirePermission(String service, String method, String api) {
        return true;
    }

    @Override
    public void handleSuccessfulServiceRequest(String service, String method, String api, long responseTime, Server instance) {
        if (instance == null) {
            return;
        }

        // The first outcome reported for a server creates its breaker; if creation fails, null
        // comes back and only an error is logged.
        TsfCircuitBreaker circuitBreaker = checkInstanceExistAndReturn(instance);

        if (circuitBreaker != null) {
            circuitBreaker.onSuccess(responseTime, TimeUnit.MILLISECONDS);
        } else {
            logger.error("[TSF CIRCUIT BREAKER] Instance {} miss in {} circuit breaker map.", instance, CircuitBreakerUtil.append(serviceName, instance.getHostPort()));
        }
    }

    @Override
    public void handleFailedServiceRequest(String service, String method, String api, Server instance, Throwable t) {
        if (instance == null) {
            return;
        }

        TsfCircuitBreaker circuitBreaker = checkInstanceExistAndReturn(instance);

        if (circuitBreaker != null) {
            circuitBreaker.onError(t);
        } else {
            logger.error("[TSF CIRCUIT BREAKER] Instance {} miss in {} circuit breaker map.", instance, CircuitBreakerUtil.append(serviceName, instance.getHostPort()));
        }
    }

    /**
     * 检查实例是否存在，不存在则创建；返回circuit breaker
     *
     * @param instance 实例
     * @return circuit breaker
     */
    private TsfCircuitBreaker checkInstanceExistAndReturn(Server instance) {
        // Fast path without the lock. On a miss the map is checked again under the lock, so two
        // threads that meet a new server at once build only one breaker.
        TsfCircuitBreaker circuitBreaker = instanceMap.get(instance);
        if (circuitBreaker == null) {
            lock.lock();
            try {
                if (instanceMap.containsKey(instance)) {
                    return instanceMap.get(instance);
                }

                TsfCircuitBreaker tmp = CircuitBreakerFactory.newTsfCircuitBreaker(CircuitBreakerUtil.getInstanceCircuitBreakerName(instance.getHost(),
                        instance.getPort()), rule, strategy, true);
                // Consumers are attached before the breaker is put in the map, so no other thread
                // can use it before its events are wired.
                CircuitBreakerUtil.registerConsumer(tmp, eventConsumers);
                // This entry lets the host:port string methods below map back to the Server
                // object.
                hostIpServerMap.putIfAbsent(instance.getHostPort(), instance);
                instanceMap.putIfAbsent(instance, tmp);

                return tmp;
            } catch (Exception e) {
                logger.error("[TSF CIRCUIT BREAKER ERROR] Instance " + instance + "'s circuit breaker construct filed.", e);
                return null;
            } finally {
                lock.unlock();
            }
        } else {
            return circuitBreaker;
        }
    }

    /**
     * 对该实例熔断
     *
     * @param instanceHostIp ip
     * @return 当前实例是否被限制
     */
    public boolean moveToOpen(String instanceHostIp) {
        if (StringUtils.isEmpty(instanceHostIp)) {
            return false;
        }

        lock.lock();
        try {
            // The candidate counts as already open. With 10 tracked servers, 2 open and a cap of
            // 0.3, (2+1)/10 = 0.3 is not above the cap, so it opens; with 3 open, 0.4 exceeds it.
            // With an empty breaker map the float division gives Infinity, so the server is
            // ignored.
            float ejectionPercent = (openInstances.size() + 1F) / instanceMap.size();
            if (ejectionPercent > maxEjectionPercent) {
                // The skipped server is remembered so removeIgnoreInstance can later clear it;
                // returning false tells the caller the server was not limited.
                ignoreInstances.add(hostIpServerMap.get(instanceHostIp));
                logger.debug("[TSF CIRCUIT BREAKER] moveToOpen, ignoreInstances:{}", ignoreInstances);
                logger.warn("[TSF CIRCUIT BREAKER] stateChange {} over maxEjectionPercent:{}, id = {}, current openInstance size: {}, current instance size: {}",
                        ejectionPercent, maxEjectionPercent, CircuitBreakerUtil.append(serviceName, instanceHostIp), openInstances.size(), instanceMap.size());
                return false;
            }

            logger.info("[TSF CIRCUIT BREAKER] stateChange Instance id = {} was unavailable, move to open instances. Current ejectionPercent:{}",
                    CircuitBreakerUtil.append(serviceName, instanceHostIp), ejectionPercent);
            // Returning true tells the caller the server is now in the open set that
            // getOpenInstances reports.
            openInstances.add(hostIpServerMap.get(instanceHostIp));
            return true;
        } catch (Exception e) {

        } finally {
            lock.unlock();
        }

        return false;
    }

    /**
     * Succeeds only for a known host:port whose server is currently open; the log marks this as
     * the move to half-open. Any other input returns false and changes nothing.
     */
    public boolean removeOpenInstance(String instanceHostIp) {
        lock.lock();
        try {
            if (StringUtils.isNotEmpty(instanceHostIp) && hostIpServerMap.containsKey(instanceHostIp) && openInstances.contains(hostIpServerMap.get(instanceHostIp))) {
                logger.info("[TSF CIRCUIT BREAKER] stateChange Instance id = {} move to half-open instances.", CircuitBreakerUtil.append(serviceName, instanceHostIp));
                openInstances.remove(hostIpServerMap.get(instanceHostIp));
                return true;
            }
            return false;
        } catch (Exception e) {

        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Clears the mark left by moveToOpen when the ejection cap stopped a server from opening, and
     * reports whether such a mark existed.
     */
    public boolean removeIgnoreInstance(String instanceHostIp) {
        lock.lock();
        try {
            logger.debug("[TSF CIRCUIT BREAKER] check removeIgnoreInstance, ignoreInstances:{}, instanceHostIp:{}", ignoreInstances, instanceHostIp);
            if (StringUtils.isNotEmpty(instanceHostIp) && hostIpServerMap.containsKey(instanceHostIp) && ignoreInstances.contains(hostIpServerMap.get(instanceHostIp))) {
                logger.debug("[TSF CIRCUIT BREAKER] stateChange Instance id = {} removeIgnoreInstance.", CircuitBreakerUtil.append(serviceName, instanceHostIp));
                ignoreInstances.remove(hostIpServerMap.get(instanceHostIp));
                return true;
            }
            return false;
        } catch (Exception e) {

        } finally {
            lock.unlock();
        }
        return false;
    }

    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        // Pruning runs first, so breakers for servers that left the list are dropped and are no
        // longer reported as open.
        checkUnavailableInstance(serviceName, serverList);
        // A read-only view of the set, not a copy. The set is concurrent, so callers may iterate it
        // while instances open or close.
        return Collections.unmodifiableSet(openInstances);
    }

    /**
     * 检查不可用实例，并清理对应的熔断器
     *
     * @param serviceName 服务名
     * @param serverList 当前实例列表
     */
    private void checkUnavailableInstance(String serviceName, List<Server> serverList) {
        // A null list skips pruning, so the open set is returned unchanged.
        if (serverList == null) {
            return;
        }

        long next = nextCheckTimestamp.get();
        // The first sweep is due ten minutes after construction plus up to one more minute, drawn
        // from a Random seeded with this object's hash code; later sweeps are due every ten
        // minutes. The compare-and-set lets only one thread per due time run the sweep. The new
        // due time is the old one plus the interval, not now plus the interval, so after a
        // 30-minute idle gap the next calls sweep again until the due time catches up.
        if (System.currentTimeMillis() > next && nextCheckTimestamp.compareAndSet(next, next + CHECK_INTERVAL)) {
            // Copying into a HashSet makes each membership test below constant time instead of a
            // scan of the list.
            Set<Server> currentInstances = new HashSet<>();
            for (Server server : serverList) {
                currentInstances.add(server);
            }

            lock.lock();
            try {
                Iterator<Server> it = instanceMap.keySet().iterator();
                while (it.hasNext()) {
                    Server server = it.next();
                    if (!currentInstances.contains(server)) {
                        // Removing through the key-set iterator deletes the map entry, and the
                        // same server is also dropped from the host:port map and the open set.
                        it.remove();
                        hostIpServerMap.remove(server.getHostPort());
                        openInstances.remove(server);
                        logger.info("[TSF CIRCUIT BREAKER] Remove unavailable instance:{}'s circuit breaker.", CircuitBreakerUtil.append(serviceName, server.getHostPort()));
                    }
                }
            } catch (Exception e) {
                logger.error("[TSF CIRCUIT BREAKER ERROR] Remove unavailable instance:" + serviceName + "'s circuit breaker failed.", e);
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {

        // A null server or one with no breaker yet reports UNREGISTERED; this lookup never creates
        // a breaker.
        if (instance == null) {
            return CircuitBreakerState.UNREGISTERED;
        }
        TsfCircuitBreaker circuitBreaker = instanceMap.get(instance);
        if (circuitBreaker != null) {
            return circuitBreaker.getState();
        }

        return CircuitBreakerState.UNREGISTERED;
    }

}
