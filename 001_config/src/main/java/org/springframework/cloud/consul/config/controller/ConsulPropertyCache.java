/*
 * Holds one process-wide, thread-safe set of configuration key names; getCache returns the live
 * set itself, so callers add to and read it directly, and clear empties it for every holder.
 */
package org.springframework.cloud.consul.config.controller;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存来自 Consul 的配置项名称（进程内单例）。
 */
public class ConsulPropertyCache {

    private static final ConsulPropertyCache INSTANCE = new ConsulPropertyCache();

    private final Set<String> cache = ConcurrentHashMap.newKeySet();

    private ConsulPropertyCache() {
    }

    public static ConsulPropertyCache getInstance() {
        return INSTANCE;
    }

    public void clear() {
        cache.clear();
    }

    public Set<String> getCache() {
        return cache;
    }
}
