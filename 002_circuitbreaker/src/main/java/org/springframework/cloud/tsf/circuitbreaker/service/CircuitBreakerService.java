/*
 * Routes circuit-breaker calls to one NamespaceCircuitBreakerService per target namespace id, and
 * keeps a reverse index from service name to namespace ids so that open instances can be collected
 * across namespaces. It also records the rule that was in force when a breaker opened, in
 * openRules and pathParamOpenRules, and persists both maps to a JSON file under the user's home.
 * After a restart or a rule change, this record is used to emit recover events for breakers that
 * opened under a rule no longer in use. init must run before other calls, because it supplies the
 * event consumers, file client and event collector that later methods use. A call with an empty
 * namespace id is passed straight through: permission is granted, the state is UNREGISTERED and
 * the isolation level is SERVICE.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.cache.CircuitBreakerOpenRuleCache;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.event.CircuitBreakerEventCollector;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.event.TsfCircuitBreakerStateTransmitEvent;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;
import org.springframework.tsf.core.cache.FileCacheClient;
import org.springframework.util.CollectionUtils;

/**
 *  目前熔断功能提供服务级别的方式，通过{@link ICircuitBreakerService} 来
 *  获取熔断服务，进行相关操作。
 *  下面两个接口为熔断配置的更新和删除接口
 *  {@link #updateCircuitBreakerRule(CircuitBreakerRule)}
 *  {@link #disableCircuitBreaker(String)} ICircuitBreakerService.disableCircuitBreaker
 *
 *  下面的几个接口用于在HTTP请求前后, 对请求或返回结果进行统计和分析
 *  {@link #tryAcquirePermission(String, String, String, String)} 获取发送请求的权限
 *  {@link #handleSuccessfulServiceRequest(String, String, String, String, long, Server)}
 *      当请求返回成功时
 *  {@link #handleFailedServiceRequest(String, String, String, String, Server, Throwable)}
 *      当请求返回失败时
 */
public class CircuitBreakerService {
    private static final Logger logger = LoggerFactory.getLogger(CircuitBreakerService.class);
    /**
     * Built from the JVM's user.home at class load, and used by both saveOpenRuleAsFile and
     * loadOpenRuleFromFile, so every process running with the same home directory reads and writes
     * the same file.
     */
    private static final String openRuleFilePath = System.getProperty("user.home") + "/.tsf/circuitBreaker/openRule.json";

    /**
     * The position in this list pairs with the position in the name list built in
     * handleSuccessfulServiceRequest (0 service, 1 instance, 2 api); the pairing is used only for
     * log labels, so both lists must keep the same order.
     */
    private static final List<TsfCircuitBreakerIsolationLevelEnum> levelEnums = Arrays.asList(TsfCircuitBreakerIsolationLevelEnum.SERVICE,
            TsfCircuitBreakerIsolationLevelEnum.INSTANCE,
            TsfCircuitBreakerIsolationLevelEnum.API);

    private CircuitBreakerEventCollector eventCollector;
    private FileCacheClient fileCacheClient;
    /**
     * Stays true until init sets it; when false, the file is neither read nor written and
     * handleSuccessfulServiceRequest skips its recover check.
     */
    private boolean republish = true;

    /**
     * The holder class is initialised by the JVM on first access, which creates one instance
     * lazily and thread-safely; its collaborators stay null until init is called.
     */
    public static CircuitBreakerService getInstance(){
        return CircuitBreakerHolder.instance;
    }

    private static class CircuitBreakerHolder{
        static final CircuitBreakerService instance = new CircuitBreakerService();
    }
    private CircuitBreakerService() {}


    /**
     * Filled on the first valid rule for a namespace and emptied per namespace by
     * disableCircuitBreaker(String) or entirely by disableAllCircuitBreaker.
     */
    private Map<String, NamespaceCircuitBreakerService> namespaceCircuitBreakerServiceMap = new ConcurrentHashMap<String, NamespaceCircuitBreakerService>();
    /**
     * Removing a namespace from namespaceCircuitBreakerServiceMap does not touch these sets, so
     * they can name namespaces that no longer have a service, which getAllNamespaceOpenInstances
     * allows for.
     */
    private Map<String, Set<String>> serviceNamespaceMap = new ConcurrentHashMap<>();
    private Collection<StateTransmitEventConsumer> eventConsumers;
    // key: circuitBreakerName, value: 上一次的熔断规则
    private Map<String, CircuitBreakerRule> openRules = new ConcurrentHashMap<>();
    // key:circuitBreakerName ,value: 仅path参数的熔断规则会将circuitBreakerName存入pathParamOpenRules中
    private Map<String, Boolean> pathParamOpenRules = new ConcurrentHashMap<>();
    // key: namespaceId# targetServiceName，value：当前在使用的规则，用来做重发判断
    private Map<String, CircuitBreakerRule> currentRules = new ConcurrentHashMap<>();



    /**
     * 初始化方法，初始化时更新CircuitBreaker服务的相关配置
     * 如果需要重发，从本地文件加载之前的熔断规则，并重新推送之前存在的path参数的circuitbreak恢复事件
     * @param eventConsumers circuitBreaker状态转换event消费者。
     * @param rules  circuitBreaker规则更新。
     * @param fileCacheClient 文件读写客户端
     * @param eventCollector circuitBreak事件收集器
     * @param republish 是否重发
     */
    public void init(Collection<StateTransmitEventConsumer> eventConsumers,
                     List<CircuitBreakerRule> rules,
                     FileCacheClient fileCacheClient,
                     CircuitBreakerEventCollector eventCollector,
                     boolean republish) {
        // eventConsumers must be set before updateCircuitBreakerRule runs, because each new
        // NamespaceCircuitBreakerService is constructed with this collection.
        this.eventConsumers = eventConsumers;
        this.fileCacheClient = fileCacheClient;
        this.eventCollector = eventCollector;
        this.republish = republish;
        // The file is read before the rules are taken in: every rule update rewrites it from memory.
        loadOpenRuleFromFile();
        updateCircuitBreakerRule(rules);
        // Rule updates already flush per accepted rule; this call also covers a null or empty
        // rules list, so path-param names loaded from the file are still reported as recovered.
        republishAllPathParamOpenRule();
    }

    /**
     * @see #updateCircuitBreakerRule(CircuitBreakerRule)
     */
    public void updateCircuitBreakerRule(List<CircuitBreakerRule> rules) {
        // Each element is handled on its own: the boolean result is discarded, so an invalid rule
        // is skipped without stopping the remaining ones.
        if (rules == null) {
            return;
        }

        for (CircuitBreakerRule rule : rules) {
            updateCircuitBreakerRule(rule);
        }
    }

    /**
     * 创建和更新CircuitBreaker服务的相关配置
     * @param rule  CircuitBreaker配置信息
     * @return 如果规则通过合法性校验则返回true，否则返回false。
     */
    public boolean updateCircuitBreakerRule(CircuitBreakerRule rule) {
        if (rule == null) {
            return false;
        }
        if (!rule.validate()) {
            logger.info("[TSF CIRCUIT BREAKER] CircuitBreakerRule validate failed. rule={}", rule.toString());
            return false;
        }

        String targetNamespaceId = rule.getTargetNamespaceId();
        String serviceName = rule.getTargetServiceName();

        // If two threads race here, putIfAbsent keeps only the first service and the following get
        // returns that same one, so the rule never lands on a discarded instance.
        if (!namespaceCircuitBreakerServiceMap.containsKey(targetNamespaceId)) {
            namespaceCircuitBreakerServiceMap.putIfAbsent(targetNamespaceId, new NamespaceCircuitBreakerService(targetNamespaceId, eventConsumers));
        }
        namespaceCircuitBreakerServiceMap.get(targetNamespaceId).updateCircuitBreakerRule(rule);
        // A concurrent key set is used so that disableCircuitBreaker can remove namespace ids
        // while other threads add them.
        if (!serviceNamespaceMap.containsKey(serviceName)) {
            serviceNamespaceMap.putIfAbsent(serviceName, ConcurrentHashMap.<String>newKeySet());
        }
        serviceNamespaceMap.get(serviceName).add(targetNamespaceId);
        logger.info("[TSF CIRCUIT BREAKER] CircuitBreakerRule {} update successful.", rule);

        // 收集新的熔断规则
        currentRules.put(getCurrentRuleKey(rule), rule);
        // Runs after every accepted rule, so a path-param name recorded since the last update is
        // reported as recovered at the next one.
        republishAllPathParamOpenRule();

        return true;
    }

    /**
     * Produces "namespace#service", for example "ns-1" and "svc" give "ns-1#svc"; both overloads
     * must keep the same format because currentRules is written with one and read with the other.
     */
    public static String getCurrentRuleKey(CircuitBreakerRule rule) {
        return String.format("%s#%s", rule.getTargetNamespaceId(), rule.getTargetServiceName());
    }

    public static String getCurrentRuleKey(String targetNamespaceId, String targetServiceName) {
        return String.format("%s#%s", targetNamespaceId, targetServiceName);
    }


    /**
     * @see ICircuitBreakerService#tryAcquirePermission(String, String, String)
     */
    public boolean tryAcquirePermission(String targetNamespaceId, String serviceName, String method, String api) {
        // An empty namespace or a namespace without a service means no breaker applies, so the
        // request is allowed.
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return true;
        }

        ICircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service == null) {
            logger.debug("[TSF CIRCUIT BREAKER DEBUG] CircuitBreaker targetNamespace {} is not exist.", targetNamespaceId);
            return true;
        }
        return service.tryAcquirePermission(serviceName, method, api);
    }

    /**
     * @see ICircuitBreakerService#handleSuccessfulServiceRequest(String, String, String, long, Server)
     */
    public void handleSuccessfulServiceRequest(String targetNamespaceId, String serviceName, String method, String api, long responseTime, Server instance) {
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return;
        }

        ICircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            service.handleSuccessfulServiceRequest(serviceName, method, api, responseTime, instance);
        }

        // 重发判断
        if (!republish) {
            return;
        }
        // These three names are compared against openRules. instance is dereferenced here, so
        // whenever republish is on, callers must pass a non-null Server.
        List<String> circuitBreakerNames = Arrays.asList(
                CircuitBreakerUtil.getServiceCircuitBreakerName(targetNamespaceId, serviceName),
                CircuitBreakerUtil.getInstanceCircuitBreakerName(instance.getHost(), instance.getPort()),
                CircuitBreakerUtil.getApiCircuitBreakerName(targetNamespaceId, serviceName, api, method));
        // null when no rule was accepted for this namespace and service, or after it was disabled;
        // any stored open rule then counts as different.
        CircuitBreakerRule tmpCurrentRule = currentRules.get(CircuitBreakerService.getCurrentRuleKey(targetNamespaceId, serviceName));
        for(int i = 0; i < circuitBreakerNames.size(); i++) {
            String circuitBreakerName = circuitBreakerNames.get(i);
            TsfCircuitBreakerIsolationLevelEnum levelEnum = levelEnums.get(i);
            CircuitBreakerRule tmpOpenRule = openRules.get(circuitBreakerName);
            logger.debug("[republish check] rule check, level:{}, circuitBreakerName:{}, tmpOpenRule:{}, tmpCurrentRule:{}", levelEnum, circuitBreakerName, tmpOpenRule, tmpCurrentRule);
            // An open rule equal to the current one is skipped and kept; only a rule recorded
            // under a different or removed configuration can trigger a recover event.
            if (tmpOpenRule != null && !tmpOpenRule.equals(tmpCurrentRule)) {
                if (CollectionUtils.isEmpty(tmpOpenRule.getStrategyList())) {
                    logger.warn("tmpOpenRule with empty strategy list:{}", tmpOpenRule.toFullString());
                    continue;
                }
                // Only the first strategy's slow-call threshold is used. Example: with a threshold
                // of 1000, a responseTime of 300 emits a recover event and clears the name, while
                // 1500 leaves it stored for the next successful call.
                long threshold = tmpOpenRule.getStrategyList().get(0).getSlowCallDurationThreshold();
                if (responseTime < threshold) {
                    logger.info("[republish check] republish-recover event, level:{}, old rule:{}, current rule:{}, Instance:{}, circuitBreakerName:{}", levelEnum, tmpOpenRule, tmpCurrentRule, instance, circuitBreakerName);
                    // The timestamp is in seconds, and the service name comes before the namespace
                    // id, the same argument order used in republishAllPathParamOpenRule.
                    eventCollector.addCircuitBreakerEvent(System.currentTimeMillis() / 1000, CircuitBreakerEventCollector.STATUS_RECOVER, serviceName, targetNamespaceId, circuitBreakerName, "0", "0");
                    // Clearing the name removes it from openRules and rewrites the file, so each
                    // stored open rule yields at most one recover event here.
                    cleanOpenRule(circuitBreakerName);
                } else {
                    logger.debug("[republish check] not need recover，level:{}, tmpOpenRule:{}, responseTime:{}, instance:{}, circuitBreakerName:{}", levelEnum, tmpOpenRule.toFullString(), responseTime, instance, circuitBreakerName);
                }
            }
        }
    }

    /**
     * @see ICircuitBreakerService#handleFailedServiceRequest(String, String, String, Server, Throwable)
     */
    public void handleFailedServiceRequest(String targetNamespaceId, String serviceName, String method, String api, Server instance, Throwable t) {
        // Failures are only forwarded; unlike the success path, no republish bookkeeping happens
        // here.
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return;
        }

        ICircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            service.handleFailedServiceRequest(serviceName, method, api, instance, t);
        }
    }


    /**
     * 获取指定service的故障instance列表
     * @param serviceName 待查service
     * @param serverList  所有的instance
     * @return 故障instance列表，service未配置熔断规则时返回null
     */
    public Set<Server> getAllNamespaceOpenInstances(String serviceName, List<Server> serverList) {
        // Returns null rather than an empty set when the service has no rule in any namespace, so
        // callers can tell "not configured" from "nothing open".
        if (StringUtils.isEmpty(serviceName) || !serviceNamespaceMap.containsKey(serviceName)) {
            return null;
        }
        Set<Server> openInstances = new HashSet<>();
        // The result is the union over all namespaces that target this service; duplicates
        // collapse in the HashSet.
        for (String targetNamespaceId : serviceNamespaceMap.get(serviceName)) {
            NamespaceCircuitBreakerService nsService = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
            if (nsService == null) {
                // A namespace with no registered service (disabled) adds nothing; the others are
                // still checked.
                continue;
            }
            Set<Server> tmpSet = nsService.getOpenInstances(serviceName, serverList);
            if (tmpSet != null && !tmpSet.isEmpty()) {
                openInstances.addAll(tmpSet);
            }
        }
        return openInstances;
    }



    /**
     * @see ICircuitBreakerService#getState(String, String, String, Server)
     */
    public CircuitBreakerState getState(String targetNamespaceId, String serviceName, String method, String api, Server instance) {
        // Both an empty namespace and an unknown namespace report UNREGISTERED rather than a real
        // breaker state.
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return CircuitBreakerState.UNREGISTERED;
        }

        ICircuitBreakerService serviceCircuitBreakerService = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (serviceCircuitBreakerService != null) {
            return serviceCircuitBreakerService.getState(serviceName, method, api, instance);
        } else {
            return CircuitBreakerState.UNREGISTERED;
        }
    }

    public TsfCircuitBreakerIsolationLevelEnum getServiceCircuitIsolationLevel(String targetNamespaceId, String serviceName) {

        // SERVICE is the fallback isolation level whenever no namespace service can answer.
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return TsfCircuitBreakerIsolationLevelEnum.SERVICE;
        }

        NamespaceCircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            return service.getServiceCircuitIsolationLevel(serviceName);
        } else {
            return TsfCircuitBreakerIsolationLevelEnum.SERVICE;
        }
    }


    /**
     * 删除指定命名空间下的CircuitBreaker配置
     * @param targetNamespaceId 要删除的配置的命名空间id
     */
    public void disableCircuitBreaker(String targetNamespaceId) {
        // Only the namespace entry is dropped; serviceNamespaceMap, currentRules and the recorded
        // open rules are left as they are.
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return;
        }
        namespaceCircuitBreakerServiceMap.remove(targetNamespaceId);
    }

    /**
     * @see ICircuitBreakerService#disableCircuitBreaker(String)
     */
    public boolean disableCircuitBreaker(String targetNamespaceId, String serviceName) {

        if (StringUtils.isEmpty(targetNamespaceId)) {
            return false;
        }
        NamespaceCircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            // The namespace is removed from the service index before the delegate call and
            // regardless of its result.
            Set<String> ns = serviceNamespaceMap.get(serviceName);
            if (ns != null) {
                ns.remove(targetNamespaceId);
            }
            boolean result = service.disableCircuitBreaker(serviceName);
            // currentRules is cleared only on success; afterwards a stored open rule for this
            // service no longer matches a current rule, so it becomes eligible for a recover
            // event.
            if (result) {
                // 移除当前在使用的熔断规则
                String key = getCurrentRuleKey(targetNamespaceId, serviceName);
                logger.debug("[disableCircuitBreaker] republish check, remove currentRule:{}", key);
                currentRules.remove(key);
                republishAllPathParamOpenRule();
            }
            return result;
        }
        return false;
    }

    /**
     * Clears the routing and index maps only; currentRules, openRules and pathParamOpenRules keep
     * their entries.
     */
    public void disableAllCircuitBreaker() {

        namespaceCircuitBreakerServiceMap.clear();
        serviceNamespaceMap.clear();
    }

    /**
     *  当某一个circuitBreak状态转化为Open时，记录规则，用于重发
     * @param rule circuitBreak规则
     * @param event 状态转换
     */
    public void recordOpenRule(CircuitBreakerRule rule, TsfCircuitBreakerStateTransmitEvent event) {
        // For path-param names only a flag is stored, not the rule, so they are recovered
        // unconditionally at the next republishAllPathParamOpenRule rather than by response time.
        if (CircuitBreakerUtil.isPathParamApi(event.getCircuitBreakerName())) {
            pathParamOpenRules.put(event.getCircuitBreakerName(), true);
        } else {
            openRules.put(event.getCircuitBreakerName(), rule);
        }
        saveOpenRuleAsFile();
    }

    /**
     * 当某一熔断状态恢复时，对熔断规则进行清理
     * @param circuitBreakerName 要恢复的熔断器的名称
     */
    public void cleanOpenRule(String circuitBreakerName) {
        // Must use the same isPathParamApi test as recordOpenRule, so a name is removed from the
        // map it was stored in; each call rewrites the file.
        if (CircuitBreakerUtil.isPathParamApi(circuitBreakerName)) {
            pathParamOpenRules.remove(circuitBreakerName);
        } else {
            openRules.remove(circuitBreakerName);
        }
        saveOpenRuleAsFile();
    }

    /**
     * 将熔断状态openRules相关信息保存到本地
     */
    private void saveOpenRuleAsFile() {
        if (!republish) {
            logger.debug("not need republish");
            return;
        }
        try {
            // The maps are copied so that later concurrent changes do not alter the snapshot being
            // written; a write error is only logged and the in-memory maps are unaffected.
            CircuitBreakerOpenRuleCache circuitBreakerOpenRuleCache = new CircuitBreakerOpenRuleCache(new HashMap<String, CircuitBreakerRule>(openRules), new HashMap<String, Boolean>(pathParamOpenRules));
            fileCacheClient.saveCache(openRuleFilePath, circuitBreakerOpenRuleCache, true);
        } catch (Exception e) {
            logger.warn("[saveOpenRuleAsFile] error, msg:{}", e.getMessage());
        }
    }

    /**
     * 从本地读取并初始化所有曾经的openRules相关信息
     */
    private void loadOpenRuleFromFile() {
        if (!republish) {
            logger.debug("not need republish");
            return;
        }
        try {
            // Loaded entries are merged into the current maps rather than replacing them; a null
            // result or an exception leaves the maps unchanged.
            CircuitBreakerOpenRuleCache circuitBreakerOpenRuleCache = (CircuitBreakerOpenRuleCache) fileCacheClient.loadCacheJson(openRuleFilePath, CircuitBreakerOpenRuleCache.class);
            if (circuitBreakerOpenRuleCache != null) {
                openRules.putAll(circuitBreakerOpenRuleCache.getOpenRules());
                pathParamOpenRules.putAll(circuitBreakerOpenRuleCache.getPathParamOpenRules());
                logger.info("[loadOpenRuleFromFile] openRule:{}", openRules);
            } else {
                logger.info("[loadOpenRuleFromFile] cache empty");
            }
        } catch (Exception e) {
            logger.warn("[loadOpenRuleFromFile] error, msg:{}", e.getMessage());
        }
    }

    /**
     * 将所有的仅path参数的circuit break信息进行恢复
     */
    private void republishAllPathParamOpenRule() {
        try {
            // 获取所有的pathParam的name
            List<String> circuitBreakerNames = new ArrayList<String>(pathParamOpenRules.keySet());
            // Only the names taken are removed; a flag recorded meanwhile stays for the next call.
            pathParamOpenRules.keySet().removeAll(circuitBreakerNames);
            // The file is rewritten before the events are sent, so these names are no longer
            // listed in it even if sending an event fails.
            saveOpenRuleAsFile();
            if (!circuitBreakerNames.isEmpty()) {
                logger.info("[republishAllPathParamOpenRule] circuitBreakerNames:{}", circuitBreakerNames);
            }
            for (String circuitBreakerName : circuitBreakerNames) {
                // 恢复
                String[] params = circuitBreakerName.split("#");
                if (params.length == 3) {
                    eventCollector.addCircuitBreakerEvent(System.currentTimeMillis() / 1000, CircuitBreakerEventCollector.STATUS_RECOVER, params[1], params[0], circuitBreakerName, "0", "0");
                } else {
                    logger.debug("[republishAllPathParamOpenRule] error format circuitBreakerName:{}", circuitBreakerName);
                }
            }
        } catch (Exception e) {
            // Errors are logged at debug level only, and names already removed from
            // pathParamOpenRules are not put back.
            logger.debug("[republishAllPathParamOpenRule] error", e);
        }
    }
}
