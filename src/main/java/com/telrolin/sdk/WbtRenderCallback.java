/*
 * Adds render outcome hooks to WbtAdCallback; both default to no-ops.
 */
package com.telrolin.sdk;

/**
 * 渲染结果回调。
 */
public interface WbtRenderCallback extends WbtAdCallback {
    default void onRenderSuccess(WbtAd ad) {
    }

    default void onRenderFailed(WbtError error) {
    }
}
