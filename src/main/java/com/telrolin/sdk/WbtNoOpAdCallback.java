/*
 * Implements every WbtAdCallback method as an empty body, for use where a callback is required but
 * no reaction is needed.
 */
package com.telrolin.sdk;

/**
 * 默认空实现回调。
 */
public final class WbtNoOpAdCallback implements WbtAdCallback {
    @Override
    public void onLoaded(WbtAd ad) {
    }

    @Override
    public void onShow(WbtAd ad) {
    }

    @Override
    public void onClick(WbtAd ad) {
    }

    @Override
    public void onClose(WbtAd ad) {
    }

    @Override
    public void onError(WbtError error) {
    }
}
