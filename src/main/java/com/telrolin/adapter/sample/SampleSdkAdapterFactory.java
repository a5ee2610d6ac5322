/*
 * Registers the "sample_sdk" channel with a factory that claims every ad type and builds a new
 * SampleSdkAdapter whenever an adapter is requested.
 */
package com.telrolin.adapter.sample;

import com.telrolin.core.source.AdSourceAdapter;
import com.telrolin.core.source.AdSourceAdapterFactory;
import com.telrolin.obfuscated.telrolin_adapter_sample.SampleSdkAdapter;
import com.telrolin.sdk.WbtAdType;

import java.util.EnumSet;
import java.util.Set;

public final class SampleSdkAdapterFactory implements AdSourceAdapterFactory {
    @Override
    public String channelCode() {
        return "sample_sdk";
    }

    @Override
    public Set<WbtAdType> supportedAdTypes() {
        return EnumSet.allOf(WbtAdType.class);
    }

    @Override
    public AdSourceAdapter create(WbtAdType adType) {
        // adType is ignored, so every type gets the same kind of adapter, and no instance is
        // shared between calls.
        return new SampleSdkAdapter();
    }
}
