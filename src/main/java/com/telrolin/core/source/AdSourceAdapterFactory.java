/*
 * Produces AdSourceAdapter instances for one channel, one per requested ad type.
 */
package com.telrolin.core.source;

import com.telrolin.sdk.WbtAdType;

import java.util.Set;

public interface AdSourceAdapterFactory {
    String channelCode();

    Set<WbtAdType> supportedAdTypes();

    AdSourceAdapter create(WbtAdType adType);
}
