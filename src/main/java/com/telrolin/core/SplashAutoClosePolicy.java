/*
 * Clamps splash auto-close times to between 3 and 30 seconds. The two methods differ only for zero
 * or negative input.
 */
package com.telrolin.core;

/**
 * 开屏自动关闭时间规则。
 */
public final class SplashAutoClosePolicy {

    public static final int DISABLED = -1;
    public static final int MIN_MS = 3_000;
    public static final int MAX_MS = 30_000;
    public static final int DEFAULT_MS = 5_000;

    /**
     * 标准化配置的自动关闭时间。
     * 1. 小于等于 0 表示禁用自动关闭
     * 2. 正数时会限制在最小和最大自动关闭时间之间
     */
    public static int normalizeConfigured(int autoCloseMs) {
        if (autoCloseMs <= 0) {
            return DISABLED;
        }
        // For example, 1000 becomes 3000, 45000 becomes 30000 and 8000 is kept as it is.
        return Math.min(MAX_MS, Math.max(MIN_MS, autoCloseMs));
    }

    /**
     * 标准化自动关闭时间。
     * 未配置（小于等于 0）时使用默认自动关闭时间
     */
    public static int normalizeOrDefault(int autoCloseMs) {
        // Unlike normalizeConfigured, 0 here yields 5000 instead of DISABLED.
        if (autoCloseMs <= 0) {
            return DEFAULT_MS;
        }
        return Math.min(MAX_MS, Math.max(MIN_MS, autoCloseMs));
    }
}
