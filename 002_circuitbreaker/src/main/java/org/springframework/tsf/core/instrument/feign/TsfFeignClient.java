package org.springframework.tsf.core.instrument.feign;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;

/**
 * A {@link Client} that hands every request to the client it wraps; subclasses add their work around it.
 */
public class TsfFeignClient implements Client {

    protected final Client client;

    public TsfFeignClient(Client client) {
        this.client = client;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        return client.execute(request, options);
    }
}
