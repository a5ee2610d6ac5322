/*
 * Parameters for one strategy fetch handed to a StrategyTransport, covering the endpoint, app and
 * placement identity, token, privacy settings and a 3000 ms default timeout.
 */
package com.telrolin.core.strategy;

import android.content.Context;

import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtPrivacyConfig;

public final class StrategyRequest {
    public Context context;
    public String strategyUrl;
    public String appId;
    public String placementId;
    public WbtAdType adType;
    public String token;
    public WbtPrivacyConfig privacyConfig;
    @Deprecated
    public String knownInstalledPackages;
    public int timeoutMs = 3000;
}
