/*
 * Sends one report as an HTTP GET through a NetworkClient and reports the outcome to a
 * ReportTransportCallback: onSuccess for a successful response, otherwise onFailure with a
 * retryable flag and a reason text. Failures come from three places: a non-successful response in
 * onSuccess, an error in onError, and an exception thrown by execute itself. Every listener call
 * is wrapped so an exception from the listener is swallowed and never reaches the client or the
 * caller.
 */
package com.telrolin.report;

import com.telrolin.network.HttpRequest;
import com.telrolin.network.HttpResponse;
import com.telrolin.network.HttpUrlConnectionNetworkClient;
import com.telrolin.network.NetworkCallback;
import com.telrolin.network.NetworkClient;
import com.telrolin.sdk.WbtError;

public final class NetworkReportTransport implements ReportTransport {
    public static final int DEFAULT_TIMEOUT_MS = 15_000;
    public final NetworkClient client;
    public final int timeoutMs;

    public NetworkReportTransport() {
        this(new HttpUrlConnectionNetworkClient(), DEFAULT_TIMEOUT_MS);
    }

    public NetworkReportTransport(NetworkClient client) {
        this(client, DEFAULT_TIMEOUT_MS);
    }

    public NetworkReportTransport(int timeoutMs) {
        this(new HttpUrlConnectionNetworkClient(), timeoutMs);
    }

    public NetworkReportTransport(NetworkClient client, int timeoutMs) {
        this.client = client;
        // Zero or negative timeouts fall back to 15 s, so a request never carries a non-positive
        // timeout.
        this.timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
    }

    @Override
    public void send(String url, ReportTransportCallback listener) {
        // A null client is reported as a non-retryable failure instead of throwing.
        if (client == null) {
            if (listener != null) {
                try { listener.onFailure(false, "network client is null"); } catch (Throwable ignored) {}
            }
            return;
        }
        HttpRequest req = new HttpRequest();
        req.url = url;
        req.method = "GET";
        req.timeoutMs = timeoutMs;
        try {
            client.execute(req, new NetworkCallback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    if (response != null && response.isSuccessful()) {
                        if (listener != null) {
                            try { listener.onSuccess(); } catch (Throwable ignored) {}
                        }
                        return;
                    }
                    int code = response == null ? 0 : response.code;
                    // Code 0 (also used for a null response), 408, 429 and any code of 500 or
                    // above are retryable; other non-successful codes such as 404 are not.
                    // Example: code 503 with message " busy " gives retryable=true and reason
                    // "http status 503: busy".
                    boolean retryable = code == 0 || code == 408 || code == 429 || code >= 500;
                    String msg = response == null ? null : trimToNull(response.message);
                    String reason = (msg == null) ? ("http status " + code) : ("http status " + code + ": " + msg);
                    if (listener != null) {
                        try { listener.onFailure(retryable, reason); } catch (Throwable ignored) {}
                    }
                }

                @Override
                public void onError(WbtError error) {
                    // Callback errors are always retryable; the reason prefers the trimmed error
                    // message, then error.toString(), and uses a fixed text for a null error.
                    String msg = error == null ? "network error" : trimToNull(error.message);
                    if (msg == null) msg = error == null ? "network error" : error.toString();
                    if (listener != null) {
                        try { listener.onFailure(true, msg); } catch (Throwable ignored) {}
                    }
                }
            });
        } catch (Throwable ex) {
            // Exceptions thrown synchronously by execute are treated as retryable, with the
            // message or, if that is blank, the exception's simple class name as reason.
            String msg = trimToNull(ex.getMessage());
            if (msg == null) msg = ex.getClass().getSimpleName();
            if (listener != null) {
                try { listener.onFailure(true, msg); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Blank text and the literal "null" in any case count as absent, so a reason never ends in ":
     * null".
     */
    private static String trimToNull(String v) {
        if (v == null) return null;
        String s = v.trim();
        if (s.length() == 0) return null;
        if ("null".equalsIgnoreCase(s)) return null;
        return s;
    }
}
