/*
 * Tells the bidding participants the outcome: the winner with all losers, or each loser with the
 * winner.
 */
package com.telrolin.core.source;

import com.telrolin.core.AdSession;

import java.util.List;

public interface BiddingResultNotifier {
    void onBiddingWin(AdSession session, AdCandidate winner, List<AdCandidate> losers);

    void onBiddingLoss(AdSession session, AdCandidate loser, AdCandidate winner);
}
