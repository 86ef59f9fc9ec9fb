package com.melvero.common.network;

import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP request's headers, as the modules' token helpers see it.
 */
public abstract class BaseHttpRequest {
    private final Map<String, String> headers = new HashMap<>();

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
