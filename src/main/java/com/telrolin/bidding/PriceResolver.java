/*
 * Picks a candidate's bid price and reports which field supplied it; resolve and source apply
 * identical range tests, so source is null exactly when resolve returns 0.
 */
package com.telrolin.bidding;

import com.telrolin.core.source.AdCandidate;

/** Prefers the advertiser price, falling back to the strategy price; prices outside 1..100000 are ignored. */
public final class PriceResolver {

    public final int resolve(AdCandidate candidate) {
        if (candidate == null) {
            return 0;
        }
        // The advertiser price wins whenever it is in range, even if lower; an advertiser price of
        // 200000 is out of range, so a strategy price of 500 is used.
        if (candidate.advertiserPrice > 0 && candidate.advertiserPrice <= 100000) {
            return candidate.advertiserPrice;
        }
        if (candidate.strategyPrice > 0 && candidate.strategyPrice <= 100000) {
            return candidate.strategyPrice;
        }
        return 0;
    }

    public final PriceSource source(AdCandidate candidate) {
        if (candidate == null) {
            return null;
        }
        if (candidate.advertiserPrice > 0 && candidate.advertiserPrice <= 100000) {
            return PriceSource.ADVERTISER;
        }
        if (candidate.strategyPrice > 0 && candidate.strategyPrice <= 100000) {
            return PriceSource.STRATEGY;
        }
        return null;
    }
}
