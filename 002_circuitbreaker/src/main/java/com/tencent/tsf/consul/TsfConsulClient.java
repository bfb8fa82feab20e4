/*
 * Creates one Consul client for the given host and port at construction and returns that same
 * instance on every call.
 */
package com.tencent.tsf.consul;

import com.ecwid.consul.v1.ConsulClient;

/**
 * Holds the Consul client of the application.
 */
public class TsfConsulClient {

    private final ConsulClient consulClient;

    public TsfConsulClient(String host, int port) {
        this.consulClient = new ConsulClient(host, port);
    }

    public ConsulClient consulClient() {
        return consulClient;
    }
}
