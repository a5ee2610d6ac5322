/*
 * Carries the reward name and amount for rewarded video; the constructor normalizes both.
 */
package com.telrolin.sdk;

/**
 * 激励视频奖励信息。
 */
public final class WbtReward {
    public final String rewardName;
    public final int rewardAmount;

    public WbtReward(String rewardName, int rewardAmount) {
        // Blank or "null" names become "", never null.
        this.rewardName = trimOrNull(rewardName) != null ? trimOrNull(rewardName) : "";
        // Zero or negative amounts fall back to 1, so -3 gives 1.
        this.rewardAmount = rewardAmount > 0 ? rewardAmount : 1;
    }

    public static String trimOrNull(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }
}
