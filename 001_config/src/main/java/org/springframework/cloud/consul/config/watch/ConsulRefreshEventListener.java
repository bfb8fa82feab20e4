/*
 * Keeps the latest configuration map and, on each refresh event, compares the new map with the
 * previous one to log which keys were added, changed or removed, then replaces it. A map published
 * before the context existed can be passed in first through initiateConsulConfigData. The field is
 * volatile, so readers see the newest map without locking.
 */
package org.springframework.cloud.consul.config.watch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

/**
 * 接收 Consul 配置刷新事件：以新配置替换旧配置，并记录新增、修改、删除的配置项。
 */
public class ConsulRefreshEventListener implements ApplicationListener<ConsulRefreshEvent> {
    private static final Logger logger = LoggerFactory.getLogger(ConsulRefreshEventListener.class);

    /**
     * Starts empty, so the first refresh logs every key as added.
     */
    private volatile Map<String, Object> consulConfigData = Collections.emptyMap();

    /**
     * 接收上下文创建前发布的配置
     * @param data 首次发布的配置，未发布时为 null
     */
    public void initiateConsulConfigData(Map<String, Object> data) {
        if (data != null) {
            consulConfigData = data;
            logger.info("[CONSUL CONFIG] initial data taken, keys: {}", data.keySet());
        }
    }

    @Override
    public synchronized void onApplicationEvent(ConsulRefreshEvent event) {
        Map<String, Object> newData = event.getData();
        // Read once into a local, so both loops compare against the same map even if the field
        // changes meanwhile.
        Map<String, Object> oldData = consulConfigData;
        List<String> added = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (Map.Entry<String, Object> entry : newData.entrySet()) {
            if (!oldData.containsKey(entry.getKey())) {
                added.add(entry.getKey());
            } else if (!Objects.equals(oldData.get(entry.getKey()), entry.getValue())) {
                changed.add(entry.getKey());
            }
        }
        for (String key : oldData.keySet()) {
            if (!newData.containsKey(key)) {
                removed.add(key);
            }
        }
        // For example, old {a=1,b=2} and new {c=4,b=3} give added [c], changed [b] and removed
        // [a].
        consulConfigData = newData;
        logger.info("[CONSUL CONFIG] refreshed, added: {}, changed: {}, removed: {}", added, changed, removed);
    }

    public Map<String, Object> getConsulConfigData() {
        return consulConfigData;
    }
}
