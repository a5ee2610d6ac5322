/*
 * Plain mutable holder that DefaultBiddingEngine fills with the winning candidate, its price and
 * price source, and the ranked losers.
 */
package com.telrolin.bidding;

import com.telrolin.core.source.AdCandidate;

import java.util.ArrayList;
import java.util.List;

/** Result of internal bidding. */
public final class AuctionResult {
    public AdCandidate winner;
    public int finalPrice;
    /** Remaining valid candidates, ranked after the winner. */
    public List<AdCandidate> losers = new ArrayList<>();
    public PriceSource priceSource;
}
