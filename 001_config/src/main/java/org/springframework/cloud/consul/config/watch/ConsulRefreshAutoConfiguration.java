/*
 * Registers the refresh listener and a publisher built around it, and imports ConfigBaseController
 * into the same context.
 */
package org.springframework.cloud.consul.config.watch;

import org.springframework.cloud.consul.config.controller.ConfigBaseController;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 创建刷新事件监听器和发布者，并注册 {@link ConfigBaseController}。
 */
@Configuration
@Import(ConfigBaseController.class)
public class ConsulRefreshAutoConfiguration {

    @Bean
    public ConsulRefreshEventListener consulRefreshEventListener() {
        return new ConsulRefreshEventListener();
    }

    @Bean
    public ConsulRefreshPublisher consulRefreshPublisher(ConsulRefreshEventListener listener) {
        return new ConsulRefreshPublisher(listener);
    }
}
