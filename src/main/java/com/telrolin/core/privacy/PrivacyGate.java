/*
 * Holds the current consent config in an AtomicReference that starts at
 * WbtConsentConfig.defaultDeny() and falls back to it when null is passed. The query methods
 * delegate to whichever config is current.
 */
package com.telrolin.core.privacy;

import com.telrolin.sdk.WbtConsentConfig;

import java.util.concurrent.atomic.AtomicReference;

public final class PrivacyGate {
    public final AtomicReference<WbtConsentConfig> state = new AtomicReference<WbtConsentConfig>(WbtConsentConfig.defaultDeny());

    public WbtConsentConfig update(WbtConsentConfig consentConfig) {
        WbtConsentConfig next = consentConfig == null ? WbtConsentConfig.defaultDeny() : consentConfig;
        state.set(next);
        return next;
    }

    public WbtConsentConfig current() {
        return state.get();
    }

    public boolean canRequestAds() {
        return current().canRequestAds();
    }

    public boolean permitsAdvertisingIdentifier() {
        return current().permitsAdvertisingIdentifier();
    }

    /**
     * Stores the withdrawn form of the current config and returns it.
     */
    public WbtConsentConfig withdraw() {
        return update(current().asWithdrawn());
    }
}
