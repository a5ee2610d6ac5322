/*
 * Response holder; 2xx codes count as success.
 */
package com.telrolin.network;

public final class HttpResponse {
    public int code;
    public String message;
    public byte[] body;

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
