/*
 * Sends a StrategyRequest and reports the raw JSON reply or an error.
 */
package com.telrolin.core.strategy;

public interface StrategyTransport {
    void request(StrategyRequest request, StrategyTransportCallback callback);
}
