/*
 * Plugs the "api" channel into the ad source framework, declaring support for every WbtAdType and
 * supplying ApiSourceAdapter instances on demand.
 */
package com.telrolin.adapter.api;

import com.telrolin.core.source.AdSourceAdapter;
import com.telrolin.core.source.AdSourceAdapterFactory;
import com.telrolin.obfuscated.telrolin_adapter_api.ApiSourceAdapter;
import com.telrolin.sdk.WbtAdType;

import java.util.EnumSet;
import java.util.Set;

/**
 * AdSourceAdapter factory for the "api" channel.
 * Supports all ad types.
 */
public final class ApiAdapterFactory implements AdSourceAdapterFactory {
    /**
     * Filled from every WbtAdType constant, so new ad types are covered without editing this
     * class.
     */
    public static final EnumSet<WbtAdType> allAdTypes = EnumSet.allOf(WbtAdType.class);

    @Override public String channelCode() { return "api"; }

    @Override public Set<WbtAdType> supportedAdTypes() { return allAdTypes; }

    @Override
    public AdSourceAdapter create(WbtAdType adType) {
        // Each call yields a new instance, and adType is not consulted.
        return new ApiSourceAdapter();
    }
}
