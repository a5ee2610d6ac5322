/*
 * Holds an immutable bid result handed to host pages. Both constructors go through the
 * nine-argument one. It trims text fields to null when they are blank or "null" and clamps the
 * three prices to zero or above, so readers never see negative prices or empty strings. The
 * eight-argument form leaves priceSource null.
 */
package com.telrolin.sdk;

/**
 * Bid information returned to host pages.
 */
public final class WbtBid {

    public final String requestId;
    public final String placementId;
    public final WbtAdType adType;
    public final String channelCode;
    public final String upstreamPlacementId;
    public final int price;
    public final int strategyPrice;
    public final int advertiserPrice;
    public final String priceSource;

    public WbtBid(String requestId,
                  String placementId,
                  WbtAdType adType,
                  String channelCode,
                  String upstreamPlacementId,
                  int price,
                  int strategyPrice,
                  int advertiserPrice) {
        this(requestId, placementId, adType, channelCode, upstreamPlacementId,
                price, strategyPrice, advertiserPrice, null);
    }

    public WbtBid(String requestId,
                  String placementId,
                  WbtAdType adType,
                  String channelCode,
                  String upstreamPlacementId,
                  int price,
                  int strategyPrice,
                  int advertiserPrice,
                  String priceSource) {
        this.requestId = trimToNull(requestId);
        this.placementId = trimToNull(placementId);
        this.adType = adType;
        this.channelCode = trimToNull(channelCode);
        this.upstreamPlacementId = trimToNull(upstreamPlacementId);
        // For example, a price of -20 is stored as 0, while 150 stays 150.
        this.price = clampNonNegative(price);
        this.strategyPrice = clampNonNegative(strategyPrice);
        this.advertiserPrice = clampNonNegative(advertiserPrice);
        this.priceSource = trimToNull(priceSource);
    }

    public static int clampNonNegative(int value) {
        // Math.max against 0 has no overflow case, so even Integer.MIN_VALUE becomes 0.
        return Math.max(value, 0);
    }

    /** Trims a bid field; treats empty and the literal "null" as null. */
    public static String trimToNull(String value) {
        // For example, " a1 " becomes "a1", while "NULL" and "  " both give null.
        String normalized = value == null ? null : value.trim();
        if (normalized == null || "null".equalsIgnoreCase(normalized) || normalized.length() == 0) {
            return null;
        }
        return normalized;
    }
}
