/*
 * Spring application event carrying the whole configuration map after a refresh; it keeps a
 * reference to the map rather than copying it.
 */
package org.springframework.cloud.consul.config.watch;

import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * Consul 配置刷新事件，携带刷新后的全部配置。
 */
public class ConsulRefreshEvent extends ApplicationEvent {

    private final Map<String, Object> data;

    public ConsulRefreshEvent(Object source, Map<String, Object> data) {
        super(source);
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
