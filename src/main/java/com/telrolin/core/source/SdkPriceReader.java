/*
 * Extracts an integer price from an arbitrary SDK ad object, falling back to a supplier's
 * configured price when none is found. findPrice checks the value itself first. It then looks up
 * named keys in a Map, a JSONObject or any object exposing keySet and get, and then tries several
 * families of no-argument getters, returning the first positive result. One identity-based visited
 * set is shared through a single read call, and recursion stops past depth 3. A percent flag, on
 * only for the "jd" id, lets fractional values reached through price-like keys become whole
 * numbers.
 */
package com.telrolin.core.source;

import com.telrolin.core.strategy.SupplierConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class SdkPriceReader {
    /**
     * Keys are tried in this array order, so bid-style keys win over plain price or ecpm keys
     * whatever order the container holds them in.
     */
    public static final String[] priceKeys = {
            "bid_price", "bidPrice", "bidprice", "biddingPrice", "bidding_price",
            "finalPrice", "winningPrice", "unifiedPrice",
            "price", "ecpm", "eCPM", "ECPM", "ecpmLevel", "eCPMLevel", "ECPMLevel",
            "ecpm_level", "ecpmlevel", "cpm", "CPM"
    };
    /**
     * Results are converted directly rather than searched further, and use the percent flag when
     * it is on.
     */
    public static final String[] priceMethodNames = {
            "getPrice", "getECPM", "getEcpm", "getCPM", "getCpm", "getECPMLevel"
    };
    /**
     * Tried before the bid-info and generic price getters; results are never percent-scaled, so a
     * fractional bid gives 0 and the search moves on.
     */
    public static final String[] bidPriceMethodNames = {
            "getBidPrice", "getBiddingPrice", "getFinalPrice", "getWinningPrice", "getUnifiedPrice"
    };
    /**
     * Results are searched recursively with percent scaling off at their top level.
     */
    public static final String[] bidInfoMethodNames = {
            "getBiddingInfo", "getBidInfo"
    };
    /**
     * Results are searched recursively as nested containers, keeping the caller's percent flag.
     */
    public static final String[] extraMethodNames = {
            "getBoundData", "getJADExtra", "getExtra", "getMediaExtraInfo", "getAdData"
    };

    /**
     * Never returns less than 1: a null config or a non-positive strategyEcpm gives 1.
     */
    public static int strategyPrice(SupplierConfig config) {
        int strategyEcpm;
        if (config == null || (strategyEcpm = config.strategyEcpm) <= 0) {
            strategyEcpm = 1;
        }
        return strategyEcpm;
    }

    /**
     * Because strategyPrice is at least 1, the result is always positive, and the SDK value wins
     * whenever read finds one.
     */
    public static int resolve(SupplierConfig supplier, Object sdkObject) {
        int price = read(sdkObject);
        if (price <= 0) {
            price = strategyPrice(supplier);
        }
        return price;
    }

    /**
     * Without an sdk id, percent scaling stays off for the whole search.
     */
    public static int read(Object sdkObject) {
        return read(null, sdkObject);
    }

    public static int read(String sdkId, Object sdkObject) {
        // A fresh identity set per call, so equal but distinct objects are each visited, while a
        // cycle back to the same instance stops.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        // the "jd" source may report fractional prices that are scaled by 100
        boolean prefixedPercentPrice = sdkId != null && "jd".equals(sdkId.trim().toLowerCase(Locale.US));
        // Both flags start equal, so a fractional number passed as the root is scaled only in the
        // prefixed case.
        return findPrice(sdkObject, 0, visited, prefixedPercentPrice, prefixedPercentPrice);
    }

    /**
     * Returns the first positive price found, or 0; an instance already in visited returns 0 even
     * when reached by another path.
     */
    public static int findPrice(Object value, int depth, Set<Object> visited, boolean prefixedPercentPrice, boolean percentValue) {
        if (value == null || depth > 3 || visited.contains(value)) {
            return 0;
        }
        // Marked before descending, so a reference back to this value from inside it is cut off.
        visited.add(value);
        // percentValue tells whether the key or getter leading here is price-like; with the prefix
        // on, 12.34 under "ecpm" gives 1234, while under "bidPrice" it gives 0.
        int direct = toPriceValue(value, prefixedPercentPrice && percentValue);
        if (direct > 0) {
            return direct;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (String key : priceKeys) {
                // Only price, ecpm, ecpmLevel and cpm keys, in any case or underscore form, allow
                // scaling.
                boolean triedPercent = prefixedPercentPrice && isPriceKey(key);
                if (map.containsKey(key)) {
                    int found = findPrice(map.get(key), depth + 1, visited, prefixedPercentPrice, triedPercent);
                    if (found > 0) {
                        return found;
                    }
                }
                // fall back to keys that only differ in case or underscores
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Skips the exact key already tried; for "bid_price" an entry "BidPrice"
                    // matches because both normalize to "bidprice".
                    if (!key.equals(String.valueOf(entry.getKey()))
                            && entry.getKey() != null && key.trim().replace("_", "").toLowerCase(Locale.US).equals(String.valueOf(entry.getKey()).trim().replace("_", "").toLowerCase(Locale.US))) {
                        int found = findPrice(entry.getValue(), depth + 1, visited, prefixedPercentPrice, triedPercent);
                        if (found > 0) {
                            return found;
                        }
                    }
                }
            }
        }
        // Same two-pass exact-then-normalized lookup as for Map, using has and opt.
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (String key : priceKeys) {
                boolean triedPercent = prefixedPercentPrice && isPriceKey(key);
                if (json.has(key)) {
                    int found = findPrice(json.opt(key), depth + 1, visited, prefixedPercentPrice, triedPercent);
                    if (found > 0) {
                        return found;
                    }
                }
                for (Iterator<?> it = json.keys(); it.hasNext(); ) {
                    String currentKey = (String) it.next();
                    if (!key.equals(currentKey)
                            && currentKey != null && key.trim().replace("_", "").toLowerCase(Locale.US).equals(currentKey.trim().replace("_", "").toLowerCase(Locale.US))) {
                        int found = findPrice(json.opt(currentKey), depth + 1, visited, prefixedPercentPrice, triedPercent);
                        if (found > 0) {
                            return found;
                        }
                    }
                }
            }
        }
        // Covers objects that expose public keySet() and get(...) methods; when the call fails it
        // yields null and this step is skipped.
        Object keySet = invokeNoArgGetter("keySet", value);
        // Copied to a list because the keys are walked twice for every price key.
        List<?> extraKeys = keySet instanceof Iterable
                ? toList((Iterable<?>) keySet)
                : Collections.emptyList();
        if (!extraKeys.isEmpty()) {
            for (String key : priceKeys) {
                boolean triedPercent = prefixedPercentPrice && isPriceKey(key);
                // exact key matches are tried before normalized ones
                for (Object candidate : extraKeys) {
                    if (key.equals(String.valueOf(candidate))) {
                        // get(String) is tried first, then get(Object) with the original key when
                        // that is missing or returns null.
                        Object raw = getExtraByKey(value, String.class, String.valueOf(candidate));
                        if (raw == null) {
                            raw = getExtraByKey(value, Object.class, candidate);
                        }
                        int found = findPrice(raw, depth + 1, visited, prefixedPercentPrice, triedPercent);
                        if (found > 0) {
                            return found;
                        }
                    }
                }
                for (Object candidate : extraKeys) {
                    if (!key.equals(String.valueOf(candidate))
                            && candidate != null && key.trim().replace("_", "").toLowerCase(Locale.US).equals(String.valueOf(candidate).trim().replace("_", "").toLowerCase(Locale.US))) {
                        Object raw = getExtraByKey(value, String.class, String.valueOf(candidate));
                        if (raw == null) {
                            raw = getExtraByKey(value, Object.class, candidate);
                        }
                        int found = findPrice(raw, depth + 1, visited, prefixedPercentPrice, triedPercent);
                        if (found > 0) {
                            return found;
                        }
                    }
                }
            }
        }
        // Tried first among the getters, so a whole-number bid price outranks any generic price
        // getter.
        for (String methodName : bidPriceMethodNames) {
            int found = toPriceValue(invokeNoArgGetter(methodName, value), false);
            if (found > 0) {
                return found;
            }
        }
        for (String methodName : bidInfoMethodNames) {
            int found = findPrice(invokeNoArgGetter(methodName, value), depth + 1, visited, prefixedPercentPrice, false);
            if (found > 0) {
                return found;
            }
        }
        for (String methodName : priceMethodNames) {
            int found = toPriceValue(invokeNoArgGetter(methodName, value), prefixedPercentPrice);
            if (found > 0) {
                return found;
            }
        }
        for (String methodName : extraMethodNames) {
            // Extras get depth + 1, so deeply nested extras hit the depth limit and return 0.
            int found = findPrice(invokeNoArgGetter(methodName, value), depth + 1, visited, prefixedPercentPrice, prefixedPercentPrice);
            if (found > 0) {
                return found;
            }
        }
        return 0;
    }

    private static List<?> toList(Iterable<?> iterable) {
        ArrayList<Object> list = new ArrayList<Object>();
        for (Object item : iterable) {
            list.add(item);
        }
        return list;
    }

    // calls value.get(key) reflectively, using the given parameter type
    private static Object getExtraByKey(Object value, Class<?> keyType, Object key) {
        try {
            // getMethod finds only public methods; a missing method, a null value or a failing get
            // all end in the catch and give null.
            Method method = value.getClass().getMethod("get", keyType);
            method.setAccessible(true);
            return method.invoke(value, key);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Normalizes the same way as key matching, so "ECPM_Level" becomes "ecpmlevel" and counts;
     * null never counts.
     */
    public static boolean isPriceKey(String key) {
        String normalized = key == null ? "" : key.trim().replace("_", "").toLowerCase(Locale.US);
        return "price".equals(normalized)
                || "ecpm".equals(normalized)
                || "ecpmlevel".equals(normalized)
                || "cpm".equals(normalized);
    }

    /**
     * Any Throwable, including a null object or a missing public method, yields null, which every
     * caller treats as no price.
     */
    public static Object invokeNoArgGetter(String methodName, Object object) {
        try {
            Method method = object.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(object);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Whole values pass unchanged in both modes; fractional values give 0 unless percentValue is
     * set, when they are multiplied by 100 and rounded, so 1.25 becomes 125 while 0.004 rounds to
     * 0 and counts as not found.
     */
    public static int toPriceValue(Object value, boolean percentValue) {
        if (value instanceof Number) {
            double v = ((Number) value).doubleValue();
            if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) {
                return 0;
            }
            boolean integer = v == Math.rint(v);
            if (percentValue && !integer) {
                v = v * 100d;
            }
            if (!percentValue && !integer) {
                return 0;
            }
            // Values at or above Integer.MAX_VALUE clamp to it instead of overflowing the int
            // cast.
            return v >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) (percentValue ? Math.round(v) : v);
        }
        if (value instanceof CharSequence) {
            // Text is trimmed, so " 15 " reads as 15, and unparseable text such as "abc" returns
            // 0.
            String text = value.toString().trim();
            if (text.length() == 0) {
                return 0;
            }
            try {
                double v = Double.parseDouble(text);
                if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) {
                    return 0;
                }
                boolean integer = v == Math.rint(v);
                double scaled = percentValue && !integer ? v * 100d : v;
                if (!percentValue && !integer) {
                    return 0;
                }
                return scaled >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) (percentValue ? Math.round(scaled) : scaled);
            } catch (NumberFormatException ignore) {
                return 0;
            }
        }
        return 0;
    }
}
