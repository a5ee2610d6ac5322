package com.telrolin.bidding;

/** Source of an internal bidding price. */
public enum PriceSource {
    /** Advertiser price. */
    ADVERTISER,

    /** Strategy price. */
    STRATEGY
}
