/*
 * Returns a new WbtDeviceInfo with no fields set, whatever context or privacy config is passed;
 * the one-argument form passes a null context.
 */
package com.telrolin.core.privacy;

import android.content.Context;

import com.telrolin.sdk.WbtPrivacyConfig;

public final class DeviceInfoCollector {
    public WbtDeviceInfo collect(WbtPrivacyConfig privacyConfig) {
        return collect(null, privacyConfig);
    }

    public WbtDeviceInfo collect(Context context, WbtPrivacyConfig privacyConfig) {
        return new WbtDeviceInfo();
    }
}
