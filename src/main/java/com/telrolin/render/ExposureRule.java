/*
 * Exposure thresholds, defaulting to 50 percent visible for 1000 ms, one check, counted once.
 */
package com.telrolin.render;

public final class ExposureRule {
    public int minVisiblePercent = 50;
    public int minDurationMs = 1_000;
    public int requiredVisibleChecks = 1;
    public boolean onlyOnce = true;
}
