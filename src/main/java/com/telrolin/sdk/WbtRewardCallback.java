/*
 * Adds a no-op default reward hook to the video callback chain.
 */
package com.telrolin.sdk;

/**
 * 激励视频结果回调。
 */
public interface WbtRewardCallback extends WbtVideoCallback {
    default void onReward(WbtReward reward) {
    }
}
