/*
 * Receives a NetworkClient's answer: every HTTP response, whatever its status, or an error when no
 * response arrived.
 */
package com.telrolin.network;

import com.telrolin.sdk.WbtError;

public interface NetworkCallback {
    void onSuccess(HttpResponse response);

    void onError(WbtError error);
}
