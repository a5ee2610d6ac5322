/*
 * Runs one synchronous auction: each candidate is priced by PriceResolver, filtered on price,
 * floor and BudgetChecker, and stamped with its finalPrice and price source. The survivors are
 * then sorted with AuctionComparator, so the head wins and the rest become losers. The callback
 * fires on the calling thread before auction returns, once per call, or not at all when it is
 * null.
 */
package com.telrolin.bidding;

import com.telrolin.core.source.AdCandidate;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Synchronous auction: candidates without a positive price, below the bid floor
 * or without available budget are dropped; the rest are sorted by price
 * descending and the first one wins at its own price.
 */
public final class DefaultBiddingEngine implements BiddingEngine {

    public final PriceResolver priceResolver;
    public final AuctionComparator auctionComparator = new AuctionComparator();
    public final BudgetChecker budgetChecker;

    /**
     * Defaults to range-checked pricing and a budget gate that accepts everything.
     */
    public DefaultBiddingEngine() {
        this(new PriceResolver(), new AllowAllBudgetChecker());
    }

    public DefaultBiddingEngine(PriceResolver priceResolver, BudgetChecker budgetChecker) {
        this.priceResolver = priceResolver;
        this.budgetChecker = budgetChecker;
    }

    @Override
    public final void auction(BidRequest request, AuctionCallback cb) {
        if (request == null || request.candidates == null || request.candidates.isEmpty()) {
            error(cb, new WbtError(WbtErrorCode.AUCTION_NO_CANDIDATE, "no candidate"));
            return;
        }
        List<AdCandidate> sortable = new ArrayList<>();
        for (AdCandidate c : request.candidates) {
            int price = priceResolver.resolve(c);
            // Budget is only checked here and never deducted; rejected candidates keep whatever
            // finalPrice they already had. Example: with floor 100, price 80 is dropped and price
            // 100 is kept.
            if (price > 0 && price >= request.bidFloor && budgetChecker.isAvailable(c, price)) {
                c.finalPrice = price;
                c.priceSource = sourceName(priceResolver.source(c));
                sortable.add(c);
            }
        }
        if (sortable.isEmpty()) {
            error(cb, new WbtError(WbtErrorCode.AUCTION_NO_CANDIDATE, "no valid candidate"));
            return;
        }
        Collections.sort(sortable, auctionComparator);
        AuctionResult result = new AuctionResult();
        result.winner = sortable.get(0);
        result.finalPrice = result.winner.finalPrice;
        // Uses the same resolution rules as the filter, so this is non-null for any winner.
        result.priceSource = priceResolver.source(result.winner);
        if (sortable.size() > 1) {
            result.losers.addAll(sortable.subList(1, sortable.size()));
        }
        if (cb != null) {
            cb.onSuccess(result);
        }
    }

    private static String sourceName(PriceSource source) {
        return source == null ? null : source.name();
    }

    private static void error(AuctionCallback cb, WbtError error) {
        if (cb != null) {
            cb.onError(error);
        }
    }
}
