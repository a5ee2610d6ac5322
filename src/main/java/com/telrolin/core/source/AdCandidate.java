/*
 * Mutable record for one ad offer: its supplier config, channel, prices and bidding flag, plus the
 * adapter, LoadedAd, material, request id and load time. It is passed to
 * AdapterLoadCallback.onLoaded and BiddingResultNotifier.
 */
package com.telrolin.core.source;

import com.telrolin.core.strategy.SourceType;
import com.telrolin.core.strategy.SupplierConfig;
import com.telrolin.sdk.WbtAdType;

public final class AdCandidate {
    public SupplierConfig supplierConfig;
    public String channelCode;
    public SourceType sourceType;
    public WbtAdType adType;
    public int strategyPrice;
    public int advertiserPrice;
    public int finalPrice;
    public String priceSource;
    public boolean biddingEnabled;
    public AdSourceAdapter adapter;
    public LoadedAd loadedAd;
    public Object material;
    public String requestId;
    public long loadedTimeMs;
}
