/*
 * Copies a composite property source into an ordered name-to-value map, records its names in
 * ConsulPropertyCache, and publishes the map as a ConsulRefreshEvent. Until an event publisher is
 * injected, the map is kept in a static field, and the constructor hands it to the listener.
 */
package org.springframework.cloud.consul.config.watch;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.cloud.consul.config.controller.ConsulPropertyCache;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.core.env.CompositePropertySource;

/**
 * 处理首次刷新数据没有刷新
 *
 */
public class ConsulRefreshPublisher implements ApplicationEventPublisherAware {

    /**
     * 事件发布者
     */
    private static ApplicationEventPublisher PUBLISHER;

    /**
     * The first time init data.
     */
    private static Map<String, Object> INIT_CONSUL_CONFIG_DATA = null;

    public ConsulRefreshPublisher(ConsulRefreshEventListener listener) {
        listener.initiateConsulConfigData(INIT_CONSUL_CONFIG_DATA);
        // Cleared so the held data reaches a listener only once.
        INIT_CONSUL_CONFIG_DATA = null;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        PUBLISHER = applicationEventPublisher;
    }

    /**
     * 发布配置刷新事件处理
     * @param source 来源对象
     * @param composite 配置属性
     */
    public static void publishConsulConfigRefreshEvent(Object source, CompositePropertySource composite) {

        Map<String, Object> consulConfigData = new LinkedHashMap<>();
        if (null != composite) {
            // The cache is cleared and refilled, so it lists only this composite's names; a null
            // composite leaves the cache unchanged and yields an empty map.
            ConsulPropertyCache.getInstance().clear();
            for (String propertyName : composite.getPropertyNames()) {
                consulConfigData.put(propertyName, composite.getProperty(propertyName));
                ConsulPropertyCache.getInstance().getCache().add(propertyName);
            }
        }
        if (null == PUBLISHER) {
            // A later call made before injection overwrites this.
            INIT_CONSUL_CONFIG_DATA = consulConfigData;
            return;
        }
        PUBLISHER.publishEvent(new ConsulRefreshEvent(source, consulConfigData));
    }
}
