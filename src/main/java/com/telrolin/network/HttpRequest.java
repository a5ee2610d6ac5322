/*
 * Mutable request description: GET, no body and a 3000 ms timeout unless set.
 */
package com.telrolin.network;

import java.util.HashMap;
import java.util.Map;

public final class HttpRequest {
    public String url;
    public String method = "GET";
    public Map<String, String> headers = new HashMap<>();
    public byte[] body;
    public int timeoutMs = 3000;
}
