/*
 * Receives the result of a diagnostic run, or an error.
 */
package com.telrolin.sdk;

public interface WbtDiagnosticCallback {
    void onSuccess(WbtDiagnosticResult result);
    void onError(WbtError error);
}
