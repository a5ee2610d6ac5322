/*
 * Sends one payload string and reports its outcome through the given callback.
 */
package com.telrolin.report;

public interface ReportTransport {
    void send(String payload, ReportTransportCallback callback);
}
