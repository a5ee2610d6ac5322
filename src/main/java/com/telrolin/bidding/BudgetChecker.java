/*
 * Budget gate consulted per candidate: isAvailable decides whether a price fits and deduct spends
 * it; implementations may keep deduct at its always-true default.
 */
package com.telrolin.bidding;

import com.telrolin.core.source.AdCandidate;

/**
 * Campaign-budget checker.
 */
public interface BudgetChecker {

    /** Returns whether the campaign budget can cover the candidate price. */
    boolean isAvailable(AdCandidate candidate, int price);

    /**
     * Deducts the price from the candidate's budget. The default does nothing
     * and reports success.
     */
    default boolean deduct(AdCandidate candidate, int price) {
        return true;
    }
}
