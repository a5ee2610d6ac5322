/*
 * Adds an optional bid notification to the ad callback; by default it does nothing.
 */
package com.telrolin.sdk;

/**
 * Bid callback that lets host pages receive bid information.
 */
public interface WbtBidCallback extends WbtAdCallback {

    default void onBid(WbtBid bid) {
    }
}
