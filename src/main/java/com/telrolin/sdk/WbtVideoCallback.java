/*
 * Extends WbtAdCallback with video lifecycle hooks, each a no-op by default, so implementers
 * override only what they need.
 */
package com.telrolin.sdk;

/**
 * 视频广告回调（激励视频等）。
 */
public interface WbtVideoCallback extends WbtAdCallback {
    default void onVideoCached(WbtAd ad) {
    }

    default void onVideoStart(WbtAd ad) {
    }

    default void onVideoComplete(WbtAd ad) {
    }

    default void onVideoSkip(WbtAd ad) {
    }

    /**
     * The default answer is false; implementers return true to opt in.
     */
    default boolean shouldUseHostManagedContentVideoCompanion() {
        return false;
    }

    default void onContentVideoCompanionViewReady(
            WbtAd ad,
            WbtContentVideoCompanionView companionView
    ) {
    }
}
