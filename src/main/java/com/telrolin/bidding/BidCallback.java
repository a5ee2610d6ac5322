/*
 * Receives a supplier bid outcome, either a BidResult or a WbtError.
 */
package com.telrolin.bidding;

import com.telrolin.sdk.WbtError;

/** Callback passed to {@link BiddingCapableAdapter#bid}. */
public interface BidCallback {
    void onSuccess(BidResult result);
    void onError(WbtError error);
}
