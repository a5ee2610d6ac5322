/*
 * Adds skip, time-over and finish hooks, all no-op by default.
 */
package com.telrolin.sdk;

/**
 * 开屏广告生命周期回调。
 */
public interface WbtSplashCallback extends WbtAdCallback {
    default void onSkip(WbtAd ad) {
    }

    default void onTimeOver(WbtAd ad) {
    }

    default void onFinish() {
    }
}
