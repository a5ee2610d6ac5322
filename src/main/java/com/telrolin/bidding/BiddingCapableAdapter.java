package com.telrolin.bidding;

import com.telrolin.core.AdSession;
import com.telrolin.core.strategy.SupplierConfig;

/**
 * Optional bidding capability of an adapter.
 */
public interface BiddingCapableAdapter {
    /** Requests a bid; the result is delivered through the callback. */
    void bid(AdSession session, SupplierConfig supplierConfig, BidCallback callback);
    /** Win notification. */
    void notifyWin(AdSession session, BidResult result);
    /** Loss notification, with the winning and the losing result. */
    void notifyLoss(AdSession session, BidResult winner, BidResult loser);
}
