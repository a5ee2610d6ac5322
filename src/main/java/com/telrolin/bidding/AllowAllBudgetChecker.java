/*
 * Budget gate that never rejects: isAvailable always returns true, and deduct keeps the interface
 * default, which reports success.
 */
package com.telrolin.bidding;

import com.telrolin.core.source.AdCandidate;

/**
 * Stateless fallback used by the no-arg engine constructor: every candidate
 * passes the budget check.
 */
public final class AllowAllBudgetChecker implements BudgetChecker {

    @Override
    public final boolean isAvailable(AdCandidate candidate, int price) {
        return true;
    }
}
