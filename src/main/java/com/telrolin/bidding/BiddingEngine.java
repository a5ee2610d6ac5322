package com.telrolin.bidding;

/** Runs auctions over bid candidates. */
public interface BiddingEngine {
    /**
     * Runs an auction; success carries a winner and losers.
     */
    void auction(BidRequest request, AuctionCallback callback);
}
