package com.igaworks.adpopcorn.cores.model;

/** Stand-in for the ad SDK's network result: the response body, or a timeout. */
public class ApNetResult {
    private final String body;
    private final boolean timeout;

    public ApNetResult(String body, boolean timeout) {
        this.body = body;
        this.timeout = timeout;
    }

    public String getBody() {
        return body;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
