package org.springframework.cloud.tsf.circuitbreaker.rule;

import java.util.Objects;

import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

/**
 * An API of the target service under API isolation: a path such as "/users/{id}" and an HTTP
 * method such as "GET".
 */
public class CircuitBreakerApi {

    private String path;
    private String method;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircuitBreakerApi)) {
            return false;
        }
        CircuitBreakerApi that = (CircuitBreakerApi) o;
        return Objects.equals(path, that.path) && Objects.equals(method, that.method);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, method);
    }

    @Override
    public String toString() {
        return CircuitBreakerUtil.getFormatApi(path, method);
    }
}
