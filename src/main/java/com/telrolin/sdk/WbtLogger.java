/*
 * Receives the SDK's log lines. WbtLog forwards every level here under its fixed tag, and the host
 * sets an implementation through WbtInitConfig.Builder.logger.
 */
package com.telrolin.sdk;

public interface WbtLogger {
    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message, Throwable throwable);
}
