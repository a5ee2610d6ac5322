/*
 * Keeps per-key budgets in memory. counterFor reads the remaining balance and the counter key from
 * supplier extras and returns a shared AtomicLong, which isAvailable reads and deduct decrements.
 * A counter is seeded only the first time its key is seen, so later extras values for that key do
 * not reset it, and candidates sharing a key draw on one balance. Both methods compute the charge
 * with chargeAmount. isAvailable reserves nothing, so a later deduct can still fail if another
 * deduction used the balance in between.
 */
package com.telrolin.bidding;

import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.strategy.SupplierConfig;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-process budget gate driven by supplier configuration extras.
 *
 * <p>A candidate is tracked when its supplier configuration carries a
 * remaining-budget value under one of {@link #REMAINING_KEYS}. The counter key
 * is taken from one of {@link #BUDGET_ID_KEYS}, else the supplier ID, else the
 * upstream placement ID (prefixed with the channel code when one is known).
 * Keys are matched exactly first, then ignoring underscores and case.</p>
 *
 * <p>Candidates without a remaining budget or without a counter key are
 * untracked and always pass. Each counter key has its own {@link AtomicLong}
 * for lock-free deduction within the current process.</p>
 */
public final class LocalBudgetChecker implements BudgetChecker {
    /**
     * Tried in this order for exact matches; the fallback, which ignores underscores and case,
     * also matches variants such as BUDGET_ID.
     */
    public static final String[] BUDGET_ID_KEYS = {"budgetId", "budget_id", "budgetid"};
    /**
     * Array order sets exact-match priority, so budgetRemaining beats budget when both are
     * present.
     */
    public static final String[] REMAINING_KEYS = {
        "budgetRemaining", "remainingBudget", "budget_remaining", "remaining_budget",
        "budget", "totalBudget", "budgetTotal", "budget_total"
    };

    /**
     * Keyed by the resolved counter key; entries are created on first sight, and this class never
     * removes or reseeds them.
     */
    public final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

    /**
     * Returns whether a positive charge currently fits the local balance
     * without modifying the balance.
     */
    @Override
    public final boolean isAvailable(AdCandidate candidate, int price) {
        BudgetCounter counter = counterFor(candidate);
        if (!counter.tracked) {
            return true;
        }
        // For a tracked candidate, price 0 or a charge truncated to 0 yields false, unlike an
        // untracked one.
        long charge = chargeAmount(candidate, price);
        return charge > 0L && counter.remaining.get() >= charge;
    }

    /**
     * Atomically deducts the charge from the matched counter; the balance never
     * becomes negative. Untracked candidates always return true.
     */
    @Override
    public final boolean deduct(AdCandidate candidate, int price) {
        BudgetCounter counter = counterFor(candidate);
        if (!counter.tracked) {
            return true;
        }
        if (price <= 0) {
            return false;
        }
        long charge = chargeAmount(candidate, price);
        if (charge <= 0L) {
            return false;
        }
        // Compare-and-set retry loop: the check and the subtraction use the same snapshot, so a
        // concurrent deduction makes compareAndSet fail and the loop re-reads instead of
        // overdrawing.
        while (true) {
            long current = counter.remaining.get();
            if (current < charge) {
                return false;
            }
            if (counter.remaining.compareAndSet(current, current - charge)) {
                return true;
            }
        }
    }

    /** Current local remaining balance for a counter key, or -1 when unknown. */
    public final long remaining(String budgetId) {
        // Normalizing lets padded IDs match; a blank or "null" ID returns -1 without a lookup.
        String key = normalize(budgetId);
        if (key == null) {
            return -1L;
        }
        AtomicLong counter = counters.get(key);
        return counter == null ? -1L : counter.get();
    }

    /**
     * Price scaled by supplier priority (1.0 up to priority 1, 0.8 up to 3,
     * 0.6 up to 5, else 0.4), truncated; 0 when not positive.
     */
    public final long chargeAmount(AdCandidate candidate, int price) {
        if (price <= 0) {
            return 0L;
        }
        int priority = candidate == null || candidate.supplierConfig == null ? 0
            : candidate.supplierConfig.priority;
        // Example: price 250 at priority 4 gets factor 0.6 and charge 150; price 1 at priority 6
        // gets 0.4 and truncates to 0.
        double factor = priority <= 1 ? 1.0 : priority <= 3 ? 0.8 : priority <= 5 ? 0.6 : 0.4;
        long charge = (long) (price * factor);
        return charge > 0L ? charge : 0L;
    }

    public final BudgetCounter counterFor(AdCandidate candidate) {
        SupplierConfig config = candidate == null ? null : candidate.supplierConfig;
        Long remaining = null;
        // The remaining balance is found by trying each REMAINING_KEYS name exactly, skipping
        // missing or unparseable values, then any extras key that matches once underscores and
        // case are dropped.
        if (config != null && config.extras != null && !config.extras.isEmpty()) {
            for (String key : REMAINING_KEYS) {
                String value = normalize(config.extras.get(key));
                remaining = parseRemaining(value);
                if (remaining != null) {
                    break;
                }
            }
            if (remaining == null) {
                // The fallback scan follows the map's iteration order, so among several loosely
                // matching keys the first parseable one found wins.
                for (Map.Entry<String, String> entry : config.extras.entrySet()) {
                    String candidateKey = normalizeBudgetKey(entry.getKey());
                    for (String key : REMAINING_KEYS) {
                        if (normalizeBudgetKey(key).equals(candidateKey)) {
                            remaining = parseRemaining(normalize(entry.getValue()));
                            if (remaining != null) {
                                break;
                            }
                        }
                    }
                    if (remaining != null) {
                        break;
                    }
                }
            }
        }
        // Without a parseable balance the candidate is untracked and passes every check.
        if (remaining == null) {
            return new BudgetCounter(false, null);
        }

        String budgetKey = null;
        // The counter-key search mirrors the balance search over BUDGET_ID_KEYS; values are
        // trimmed, and blank or "null" values are skipped.
        if (config != null && config.extras != null && !config.extras.isEmpty()) {
            for (String key : BUDGET_ID_KEYS) {
                budgetKey = normalize(config.extras.get(key));
                if (budgetKey != null) {
                    break;
                }
            }
            if (budgetKey == null) {
                for (Map.Entry<String, String> entry : config.extras.entrySet()) {
                    String candidateKey = normalizeBudgetKey(entry.getKey());
                    for (String key : BUDGET_ID_KEYS) {
                        if (normalizeBudgetKey(key).equals(candidateKey)) {
                            budgetKey = normalize(entry.getValue());
                            if (budgetKey != null) {
                                break;
                            }
                        }
                    }
                    if (budgetKey != null) {
                        break;
                    }
                }
            }
        }
        if (budgetKey == null) {
            budgetKey = normalize(config == null ? null : config.supplierId);
        }
        // Last fallback: the upstream placement ID alone, or channel|placement when a channel is
        // known, taking the candidate's channel before the config's; a channel without a placement
        // gives no key.
        if (budgetKey == null) {
            String channel = normalize(candidate == null ? null : candidate.channelCode);
            if (channel == null) {
                channel = normalize(config == null ? null : config.channelCode);
            }
            String slot = normalize(config == null ? null : config.upstreamPlacementId);
            budgetKey = slot;
            if (slot != null && channel != null) {
                budgetKey = channel + '|' + slot;
            }
        }
        // A balance with no key to store it under is treated as untracked.
        if (budgetKey == null) {
            return new BudgetCounter(false, null);
        }

        // The counter is seeded from this candidate's balance only when the key is new;
        // putIfAbsent makes racing threads share whichever counter was stored first.
        AtomicLong counter = counters.get(budgetKey);
        if (counter == null) {
            AtomicLong created = new AtomicLong(remaining);
            AtomicLong raced = counters.putIfAbsent(budgetKey, created);
            counter = raced == null ? created : raced;
        }
        return new BudgetCounter(true, counter);
    }

    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        // The literal text null in any case counts as a missing value, as do empty and
        // whitespace-only strings.
        return value.length() == 0 || "null".equalsIgnoreCase(value) ? null : value;
    }

    private static String normalizeBudgetKey(String key) {
        key = normalize(key);
        // Example: budget_Remaining and BudgetRemaining both become budgetremaining; a missing key
        // becomes the empty string, which matches no listed key.
        return key == null ? "" : key.replace("_", "").toLowerCase(Locale.US);
    }

    private static Long parseRemaining(String value) {
        if (value == null) {
            return null;
        }
        try {
            BigDecimal decimal = new BigDecimal(value);
            /* Negative balances count as zero, fractional values are rejected,
             * and values above Long.MAX_VALUE are capped. Trailing-zero
             * decimals such as 5000.00 are accepted. */
            if (decimal.signum() < 0) {
                return 0L;
            }
            // 5000.00 strips to 5E+3 with scale -3 and passes; 12.5 keeps scale 1 and is rejected.
            if (decimal.stripTrailingZeros().scale() > 0) {
                return null;
            }
            if (decimal.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
                return Long.MAX_VALUE;
            }
            return decimal.longValue();
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Result of counterFor: tracked is false with a null counter, or true with the shared
     * AtomicLong for the key.
     */
    public static final class BudgetCounter {
        public final boolean tracked;
        public final AtomicLong remaining;

        public BudgetCounter(boolean tracked, AtomicLong remaining) {
            this.tracked = tracked;
            this.remaining = remaining;
        }
    }
}
