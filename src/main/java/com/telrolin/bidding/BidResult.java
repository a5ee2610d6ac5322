/*
 * Mutable bid response from a supplier, carrying price and its origin plus a validity flag and an
 * optional error.
 */
package com.telrolin.bidding;

import com.telrolin.sdk.WbtError;

/** Supplier bid response. */
public final class BidResult {
    public String requestId;
    public String channelCode;
    public String upstreamPlacementId;
    public int price;
    public PriceSource priceSource;
    public boolean valid;
    public WbtError error;
}
