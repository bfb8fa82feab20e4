package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs a method without arguments again and again on its own thread, once the application
 * context has created its beans. Needs {@link EnableTsfScheduling}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TsfScheduled {

    /**
     * Milliseconds from the end of one run to the start of the next.
     */
    long fixedDelay();

    /**
     * Milliseconds before the first run.
     */
    long initialDelay() default 0;
}
