/*
 * Orders auction candidates so the best bid sorts first: descending finalPrice, then ascending
 * supplier priority value.
 */
package com.telrolin.bidding;

import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.strategy.SupplierConfig;

import java.util.Comparator;

/** Higher final price wins; a lower supplier priority value is a deterministic tie-breaker. */
public final class AuctionComparator implements Comparator<AdCandidate> {

    @Override
    public final int compare(AdCandidate a, AdCandidate b) {
        int byPriceDesc = Integer.compare(b.finalPrice, a.finalPrice);
        if (byPriceDesc != 0) {
            return byPriceDesc;
        }
        SupplierConfig configA = a.supplierConfig;
        SupplierConfig configB = b.supplierConfig;
        // A missing supplier configuration counts as priority 0, so it ranks ahead of positive
        // priorities at equal price; full ties return 0.
        int priorityA = configA == null ? 0 : configA.priority;
        int priorityB = configB == null ? 0 : configB.priority;
        return Integer.compare(priorityA, priorityB);
    }
}
