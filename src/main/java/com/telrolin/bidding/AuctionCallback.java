package com.telrolin.bidding;

import com.telrolin.sdk.WbtError;

/** Completion callback for a {@link BiddingEngine#auction(BidRequest, AuctionCallback)} call. */
public interface AuctionCallback {

    /**
     * Auction completed and produced a winner.
     */
    void onSuccess(AuctionResult result);

    /**
     * Auction failed with a {@link WbtError}, such as
     * {@link com.telrolin.sdk.WbtErrorCode#AUCTION_NO_CANDIDATE} when there are no
     * candidates or every candidate was filtered out.
     */
    void onError(WbtError error);
}
