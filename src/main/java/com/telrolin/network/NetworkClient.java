/*
 * Sends one HttpRequest and answers through the callback, usually from another thread.
 */
package com.telrolin.network;

public interface NetworkClient {
    void execute(HttpRequest request, NetworkCallback callback);
}
