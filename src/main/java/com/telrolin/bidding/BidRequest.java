/*
 * Mutable auction input; DefaultBiddingEngine reads only candidates and bidFloor, dropping
 * candidates priced below bidFloor.
 */
package com.telrolin.bidding;

import com.telrolin.core.source.AdCandidate;
import com.telrolin.sdk.WbtAdType;

import java.util.ArrayList;
import java.util.List;

/** Auction input submitted to {@link BiddingEngine#auction(BidRequest, AuctionCallback)}. */
public final class BidRequest {
    public String requestId;
    public String placementId;
    public WbtAdType adType;
    /**
     * Inclusive minimum: a price equal to the floor still qualifies.
     */
    public int bidFloor;
    public int timeoutMs;
    /** Candidates competing in the auction. */
    public List<AdCandidate> candidates = new ArrayList<>();
}
