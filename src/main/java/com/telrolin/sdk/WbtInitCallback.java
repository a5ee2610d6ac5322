/*
 * Receives the initialization outcome: success with no data, or an error.
 */
package com.telrolin.sdk;

public interface WbtInitCallback {
    void onSuccess();
    void onError(WbtError error);
}
