/*
 * Caller-supplied tuning for the size, spacing, typography, media loading and card chrome of one
 * render request. Fields are plain mutable values with no validation or cross-field checks, and
 * several start at -1 rather than 0.
 */
package com.telrolin.render;

/** Render size and visual policy. */
public final class RenderSizePolicy {
    // Size floors and hard ceilings.
    public int minWidthPx;
    public int maxWidthPx;
    public int minHeightDp = 120;
    public int maxHeightPx;
    public float maxHeightScreenRatio = 0.6f;

    // Feed media sizing.
    public float fallbackAspectRatio;
    public float aspectRatio;
    public int mediaHeightDp;

    // Feed presentation.
    public int additiveHeightDp;
    public int fixedHeightDp;
    public int fixedHeightWithComplianceDp;
    public int minHeightWithComplianceDp;
    public int additiveHeightWithComplianceDp;
    public boolean fillParent;
    public int fillParentWidthPx;
    public int fillParentHeightPx;
    public boolean stableWidthEnabled;
    public int stableBaseWidthDp = 360;
    public float stableWidthThreshold = 0.2f;
    public boolean allowBlurBackground;
    public float landscapeWidthRatio = 1f;
    public CropMode cropMode = CropMode.SMART;

    // Body spacing and typography.
    public int contentPaddingPx = -1;
    public int contentPaddingLeftPx = -1;
    public int contentPaddingTopPx = -1;
    public int contentPaddingRightPx = -1;
    public int contentPaddingBottomPx = -1;
    public int textImageSpacingPx = -1;
    public int titleMaxLines;
    public int descriptionMaxLines;
    public float titleTextSizeSp;
    public float descriptionTextSizeSp;
    public int titleTextWeight;
    public int descriptionTextWeight;
    /**
     * Kept as a separate flag because every int, including 0, is a valid color value, so the color
     * field alone cannot show whether it was set.
     */
    public boolean titleTextColorSet;
    public int titleTextColor;
    public boolean descriptionTextColorSet;
    public int descriptionTextColor;

    // Feed materials.
    public boolean videoAutoPlaySet;
    public boolean videoAutoPlayEnabled = true;
    public boolean videoPauseOnScrollEnabled = true;
    public boolean lazyImageLoadEnabled = true;
    public float lazyImageVisibleThreshold;
    public long lazyImageLoadDelayMs;

    // Feed card chrome.
    public int containerCornerRadiusPx = -1;
    public int imageCornerRadiusPx = -1;
    public float shadowElevationDp = -1f;
    public float pressedShadowElevationDp = -1f;

    // Loading timeouts for image and HTML resources.
    public int imageLoadTimeoutMs;
    public int htmlResourceLoadTimeoutMs;
    // Reward skip delay in seconds.
    public int rewardSkipAfterSeconds = -1;
}
