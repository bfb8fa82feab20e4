/*
 * Runs each TsfScheduled method of the context's beans on a repeating schedule, with one daemon
 * thread for each method. As each bean finishes initialization, its annotated methods are turned
 * into start actions. Actions found before all singletons exist wait in a list, and
 * afterSingletonsInstantiated runs them in order. Actions found later start at once. Every
 * executor is kept so that destroy can stop them all.
 */
package org.springframework.tsf.core.annotation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Finds {@link TsfScheduled} methods and, once every singleton exists, runs each on a thread of its
 * own, so a run that blocks (such as a Consul blocking query) never holds up another. It is a
 * {@link PriorityOrdered} post-processor so that it also sees the beans that other post-processors'
 * configurations create early, such as the event collector.
 */
public class TsfScheduledAnnotationBeanPostProcessor implements BeanPostProcessor, PriorityOrdered, SmartInitializingSingleton, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(TsfScheduledAnnotationBeanPostProcessor.class);

    /**
     * Start actions found before afterSingletonsInstantiated; guarded by this object's monitor,
     * like started.
     */
    private final List<Runnable> pending = new ArrayList<>();
    /**
     * Each executor started so far, which destroy shuts down.
     */
    private final List<ScheduledExecutorService> executors = new ArrayList<>();
    private boolean started;

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Looks at the target class, so annotations on a proxied bean's own class are still found;
        // methods without the annotation map to null and are left out.
        Map<Method, TsfScheduled> methods = MethodIntrospector.selectMethods(AopUtils.getTargetClass(bean),
                (MethodIntrospector.MetadataLookup<TsfScheduled>) method -> AnnotatedElementUtils.findMergedAnnotation(method, TsfScheduled.class));
        methods.forEach((method, scheduled) -> {
            // Picks the method as seen on the bean object itself, which may be a proxy, so the
            // call goes through the proxy.
            Method invocable = AopUtils.selectInvocableMethod(method, bean.getClass());
            ReflectionUtils.makeAccessible(invocable);
            String name = "tsf-scheduled-" + beanName + "." + method.getName();
            // Each run catches and logs every Throwable, so one failure never cancels later runs,
            // which scheduleWithFixedDelay would otherwise do.
            Runnable task = () -> {
                try {
                    invocable.invoke(bean);
                } catch (Throwable t) {
                    logger.error("[TSF SCHEDULED] {} failed.", name, t);
                }
            };
            Runnable start = () -> {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(r, name);
                    thread.setDaemon(true);
                    return thread;
                });
                executors.add(executor);
                executor.scheduleWithFixedDelay(task, scheduled.initialDelay(), scheduled.fixedDelay(), TimeUnit.MILLISECONDS);
            };
            // The lock and flag together make sure each action runs exactly once, whether found
            // before or after start-up.
            synchronized (this) {
                if (started) {
                    start.run();
                } else {
                    pending.add(start);
                }
            }
        });
        return bean;
    }

    @Override
    public int getOrder() {
        // The PriorityOrdered marker puts this post-processor in Spring's first registration
        // group; this value only orders it within that group.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public synchronized void afterSingletonsInstantiated() {
        started = true;
        pending.forEach(Runnable::run);
        pending.clear();
    }

    @Override
    public synchronized void destroy() {
        executors.forEach(ScheduledExecutorService::shutdownNow);
        executors.clear();
    }
}
