/*
 * Receives a send outcome; the message-taking failure overload ignores the message by default.
 */
package com.telrolin.report;

public interface ReportTransportCallback {
    void onSuccess();

    void onFailure(boolean retryable);

    default void onFailure(boolean retryable, String message) {
        onFailure(retryable);
    }
}
