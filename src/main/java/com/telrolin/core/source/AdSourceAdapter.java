/*
 * Contract for one ad source: it reports its channel and ad types, initializes with a callback,
 * loads a LoadedAd through AdapterLoadCallback, then shows it and destroys it per AdSession.
 */
package com.telrolin.core.source;

import android.content.Context;

import com.telrolin.core.AdSession;
import com.telrolin.core.strategy.SupplierConfig;
import com.telrolin.sdk.WbtAdType;

import java.util.Set;

public interface AdSourceAdapter {
    String channelCode();

    Set<WbtAdType> supportedAdTypes();

    void initialize(Context context, SupplierConfig supplierConfig, AdapterInitCallback callback);

    void load(AdSession session, SupplierConfig supplierConfig, AdapterLoadCallback callback);

    void show(AdSession session, LoadedAd loadedAd);

    void destroy(AdSession session);
}
