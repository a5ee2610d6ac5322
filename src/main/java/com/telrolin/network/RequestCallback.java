/*
 * Holds one attempt's context for the NetworkClient's answer: the owning transport, the attempt
 * number, the request to resend and the caller's callback. Until attempt 3, retryable responses
 * and all errors start the next attempt through executeWithRetry. After that, responses go to
 * handleResponse and errors go to the caller.
 */
package com.telrolin.network;

import com.telrolin.core.strategy.StrategyTransportCallback;
import com.telrolin.sdk.WbtError;

public final class RequestCallback implements NetworkCallback {
    public final HttpStrategyTransport owner;
    public final int attemptNumber;
    public final HttpRequest originalRequest;
    public final StrategyTransportCallback originalCallback;

    public RequestCallback(int attempt, StrategyTransportCallback callback, HttpRequest originalRequest, HttpStrategyTransport transport) {
        owner = transport;
        attemptNumber = attempt;
        this.originalRequest = originalRequest;
        originalCallback = callback;
    }

    @Override
    public void onSuccess(HttpResponse response) {
        // On attempt 3, even an empty body is not retried and goes to handleResponse, which
        // reports it as a failure.
        if (HttpStrategyTransport.shouldRetry(response) && attemptNumber < 3) {
            owner.executeWithRetry(originalRequest, originalCallback, attemptNumber + 1);
            return;
        }
        owner.handleResponse(response, originalCallback);
    }

    @Override
    public void onError(WbtError error) {
        // Errors are retried whatever their cause.
        if (attemptNumber < 3) {
            owner.executeWithRetry(originalRequest, originalCallback, attemptNumber + 1);
            return;
        }
        // The client's own error is forwarded unchanged. A null error is replaced by a generic
        // STRATEGY_REQUEST_FAILED.
        if (error != null) {
            if (originalCallback != null) {
                try {
                    originalCallback.onError(error);
                } catch (Throwable ignored) {
                    // no-op
                }
            }
        } else {
            HttpStrategyTransport.notifyError(originalCallback, "strategy network error", null);
        }
    }
}
