/*
 * Turns an ad slot view, its material and a size policy into a pixel RenderSize. calculate derives
 * a width in this order: slot or policy width, padding, landscape ratio, optional stable width,
 * min and max. It then takes a fixed height, or a media-ratio height plus extra, and clamps it.
 * calculateDisplayStyle and calculateImageOnly demand a real content area and throw
 * CONTAINER_INVALID instead of guessing. measureWidth and measureHeight walk up the parent chain
 * when the slot has not been laid out. Stable widths are cached in a shared static map keyed by
 * Context.
 */
package com.telrolin.render;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.telrolin.core.WbtException;
import com.telrolin.core.strategy.DisplayStyle;
import com.telrolin.obfuscated.telrolin_render.StableWidthCache;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class AdaptiveSizeCalculator {
    /**
     * fillParentWidthPx replaces the measured width before padding is removed. Width never drops
     * below 1, so the later division by the aspect ratio always has a positive width.
     */
    public final RenderSize calculate(ViewGroup slot, AdMaterial material, RenderSizePolicy policy) {
        Context context = slot.getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int parentWidth = measureWidth(slot, displayMetrics.widthPixels);
        if (policy != null && policy.fillParentWidthPx > 0) {
            parentWidth = policy.fillParentWidthPx;
        }

        int horizontalPadding = slot.getPaddingLeft() + slot.getPaddingRight();
        int availableWidth = Math.max(1, parentWidth - horizontalPadding);

        // fillParent returns early and skips the landscape, stable-width and min/max steps. For
        // example, a slot with no height yet, a 2400 px screen and 20 px top and bottom padding
        // yields a height of 2360.
        if (policy != null && policy.fillParent) {
            int height = slot.getHeight() > 0 ? slot.getHeight() : displayMetrics.heightPixels;
            if (policy.fillParentHeightPx > 0) {
                height = policy.fillParentHeightPx;
            }
            int verticalPadding = slot.getPaddingTop() + slot.getPaddingBottom();
            return new RenderSize(availableWidth, Math.max(1, height - verticalPadding));
        }

        availableWidth = Math.max(1, availableWidth);
        // Applies only when the screen is wider than it is tall and the ratio is strictly between
        // 0 and 1. For example, 2000 px at 0.6 gives 1200.
        if (policy != null
                && displayMetrics.widthPixels > displayMetrics.heightPixels
                && policy.landscapeWidthRatio > 0f
                && policy.landscapeWidthRatio < 1f) {
            availableWidth = Math.max(1, (int) (availableWidth * policy.landscapeWidthRatio));
        }
        // The result replaces availableWidth outright, dropping the earlier padding and landscape
        // adjustments. For example, at density 3 the default 360 dp base is 1080 px. A 1170 px
        // screen differs by about 0.083, which is within 0.2, so the width becomes 1080. A 1440 px
        // screen differs by about 0.33, so it stays 1440.
        if (policy != null && policy.stableWidthEnabled) {
            // 屏幕宽度与基准宽度相差不超过阈值时取基准宽度，结果按 Context 缓存
            int stableBaseWidthDp = policy.stableBaseWidthDp > 0 ? policy.stableBaseWidthDp : 360;
            int baseWidthPx = Math.max(1, (int) (stableBaseWidthDp * displayMetrics.density + 0.5f));
            float threshold = policy.stableWidthThreshold;
            // NaN, infinite or negative thresholds fall back to 0.2. A threshold of 0 is kept and
            // matches only an exact base width.
            if (Float.isNaN(threshold) || Float.isInfinite(threshold) || threshold < 0f) {
                threshold = 0.2f;
            }
            int screenWidth = displayMetrics.widthPixels > 0
                    ? displayMetrics.widthPixels
                    : Math.max(1, availableWidth);
            // The key holds all three inputs, so different densities or policies under one Context
            // get separate entries.
            String key = screenWidth + "|" + baseWidthPx + "|" + threshold;
            WeakHashMap<Context, Map<String, Integer>> cache = StableWidthCache.byContext;
            // The map is shared across calls and threads, so lookup and insert happen under its
            // lock. WeakHashMap keys let an entry go once its Context is no longer strongly held.
            synchronized (cache) {
                Map<String, Integer> widths = cache.get(context);
                if (widths == null) {
                    widths = new HashMap<>();
                    cache.put(context, widths);
                }
                Integer cached = widths.get(key);
                int stableWidth;
                if (cached != null) {
                    stableWidth = cached;
                } else {
                    stableWidth = Math.max(1, screenWidth);
                    int baseWidth = Math.max(1, baseWidthPx);
                    if (Math.abs(stableWidth - baseWidth) * 1f / baseWidth <= threshold) {
                        stableWidth = baseWidth;
                    }
                    widths.put(key, stableWidth);
                }
                availableWidth = stableWidth;
            }
        }
        // The max is applied first, and min can never push the width past max. For example, width
        // 300 with min 400 and max 350 gives 350.
        if (policy != null) {
            int maxWidthPx = policy.maxWidthPx > 0 ? policy.maxWidthPx : 0;
            int minWidthPx = policy.minWidthPx > 0 ? policy.minWidthPx : 0;
            if (maxWidthPx > 0) {
                availableWidth = Math.min(availableWidth, maxWidthPx);
            }
            if (minWidthPx > 0) {
                availableWidth = maxWidthPx > 0
                        ? Math.min(maxWidthPx, Math.max(availableWidth, minWidthPx))
                        : Math.max(availableWidth, minWidthPx);
            }
            availableWidth = Math.max(1, availableWidth);
        }

        float ratio = policy != null && policy.aspectRatio > 0f ? policy.aspectRatio : ratio(material, policy);
        // With no policy, the minimum is 120 dp. The compliance minimum is used only when it is
        // positive and the material has app info. A negative minHeightDp counts as 0.
        int minHeight = (int) ((policy == null ? 120
                : policy.minHeightWithComplianceDp > 0 && hasAppInfo(material)
                ? policy.minHeightWithComplianceDp
                : Math.max(0, policy.minHeightDp)) * displayMetrics.density + 0.5f);
        // The maximum comes from maxHeightPx, or else from a fraction of the screen height (0.6
        // with no policy); a ratio of zero or less sets no maximum. It is always at least 1 px.
        int maxHeight = policy != null && policy.maxHeightPx > 0
                ? Math.max(1, policy.maxHeightPx)
                : policy != null && policy.maxHeightScreenRatio <= 0f ? Integer.MAX_VALUE
                : Math.max(1, (int) (displayMetrics.heightPixels * (policy == null ? 0.6f : policy.maxHeightScreenRatio)));
        int fixedHeight = (int) ((policy == null ? 0
                : policy.fixedHeightWithComplianceDp > 0 && hasAppInfo(material)
                ? policy.fixedHeightWithComplianceDp
                : Math.max(0, policy.fixedHeightDp)) * displayMetrics.density + 0.5f);
        // The fixed height is clamped to min and then to max, so max wins on conflict. For
        // example, 300 dp at density 2 is 600, which becomes 500 when max is 500.
        if (fixedHeight > 0) {
            return new RenderSize(
                    availableWidth,
                    Math.min(maxHeight, Math.max(minHeight, fixedHeight))
            );
        }

        int additiveHeight = (int) ((policy == null ? 0
                : policy.additiveHeightWithComplianceDp > 0 && hasAppInfo(material)
                ? policy.additiveHeightWithComplianceDp
                : Math.max(0, policy.additiveHeightDp)) * displayMetrics.density + 0.5f);
        // With a width of 1080 and a 16:9 ratio, the media height is 1080 / 1.778 = 607.5, which
        // rounds to 608. An additive 60 dp at density 3 adds 180 for 788, which is then clamped to
        // min and max.
        int mediaHeight = Math.round(Math.max(1, availableWidth) / finiteAspectRatio(ratio));
        int adaptiveHeight = Math.min(
                maxHeight,
                Math.max(minHeight, Math.max(1, mediaHeight + Math.max(0, additiveHeight)))
        );
        return new RenderSize(availableWidth, adaptiveHeight);
    }

    /**
     * Before layout getWidth is 0. The method tries an explicit layout width, then the parent's
     * width minus the parent's padding, then the screen width at the root. MATCH_PARENT and
     * WRAP_CONTENT are negative, so both inherit. The slot's own margins are then subtracted. For
     * example, a root slot with 16 px margins on a 1080 px screen gives 1048.
     */
    public static int measureWidth(ViewGroup slot, int screenWidthPx) {
        if (slot.getWidth() > 0) {
            return slot.getWidth();
        }
        ViewGroup.LayoutParams params = slot.getLayoutParams();
        if (params != null && params.width > 0) {
            return params.width;
        }
        int parentWidth = screenWidthPx;
        if (slot.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) slot.getParent();
            parentWidth = measureWidth(parent, screenWidthPx) - parent.getPaddingLeft() - parent.getPaddingRight();
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            parentWidth -= margins.leftMargin + margins.rightMargin;
        }
        return Math.max(1, parentWidth);
    }

    /**
     * Unlike width, only MATCH_PARENT inherits the parent height, and there is no screen fallback.
     * Any other unsized slot returns 0, which callers treat as an unknown height.
     */
    public static int measureHeight(ViewGroup slot) {
        if (slot.getHeight() > 0) {
            return slot.getHeight();
        }
        ViewGroup.LayoutParams params = slot.getLayoutParams();
        if (params != null && params.height > 0) {
            return params.height;
        }
        int parentHeight = 0;
        if (params != null && params.height == ViewGroup.LayoutParams.MATCH_PARENT && slot.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) slot.getParent();
            parentHeight = measureHeight(parent) - parent.getPaddingTop() - parent.getPaddingBottom();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                parentHeight -= margins.topMargin + margins.bottomMargin;
            }
        }
        return Math.max(0, parentHeight);
    }

    /**
     * Priority is video dimensions, then the first image with a URL, then the policy fallback,
     * then 16:9 when any media exists, then 3.2 for text only. Only that first image is checked
     * for dimensions; later images are never tried. For example, a 1280 by 720 video gives 1.778.
     */
    private static float ratio(AdMaterial material, RenderSizePolicy policy) {
        if (RenderMaterialUtils.hasVideo(material)) {
            VideoAsset video = material.video;
            if (video.width > 0 && video.height > 0) {
                return video.width * 1f / video.height;
            }
        }
        ImageAsset image = firstImage(material);
        if (image != null && image.width > 0 && image.height > 0) {
            return image.width * 1f / image.height;
        }
        if (policy != null && policy.fallbackAspectRatio > 0f) {
            return policy.fallbackAspectRatio;
        }
        if (RenderMaterialUtils.hasVideo(material) || RenderMaterialUtils.hasImages(material)) {
            return 16f / 9f;
        }
        return 3.2f;
    }

    /**
     * Guards the division in calculate against zero, NaN or infinite ratios, such as a
     * positive-infinity fallbackAspectRatio.
     */
    private static float finiteAspectRatio(float ratio) {
        return ratio > 0f && !Float.isNaN(ratio) && !Float.isInfinite(ratio) ? ratio : 16f / 9f;
    }

    private static ImageAsset firstImage(AdMaterial material) {
        if (material == null || material.images == null) {
            return null;
        }
        for (ImageAsset image : material.images) {
            if (image != null && hasText(image.url)) {
                return image;
            }
        }
        return null;
    }

    /**
     * Throws when the content width is not positive, or when a known height is fully used by
     * padding. A height of 0 is allowed and estimated below. There is no stable-width or
     * fillParent step here.
     */
    public final RenderSize calculateDisplayStyle(
            ViewGroup slot,
            RenderSizePolicy policy,
            DisplayStyle strategy,
            WbtAdType adType
    ) {
        DisplayMetrics displayMetrics = slot.getResources().getDisplayMetrics();
        int contentWidth = measureWidth(slot, displayMetrics.widthPixels) - slot.getPaddingLeft() - slot.getPaddingRight();
        int measuredHeight = measureHeight(slot);
        int availableHeight = Math.max(0, measuredHeight - slot.getPaddingTop() - slot.getPaddingBottom());
        if (contentWidth <= 0 || (measuredHeight > 0 && availableHeight <= 0)) {
            throw new WbtException(
                    WbtErrorCode.CONTAINER_INVALID,
                    "display style requires a nonempty container content area"
            );
        }
        int availableWidth = Math.max(1, contentWidth);
        if (policy != null
                && displayMetrics.widthPixels > displayMetrics.heightPixels
                && policy.landscapeWidthRatio > 0f
                && policy.landscapeWidthRatio < 1f) {
            availableWidth = Math.max(1, (int) (availableWidth * policy.landscapeWidthRatio));
        }
        availableWidth = Math.max(1, availableWidth);
        if (policy != null) {
            int maxWidth = policy.maxWidthPx > 0 ? policy.maxWidthPx : 0;
            int minWidth = policy.minWidthPx > 0 ? policy.minWidthPx : 0;
            if (maxWidth > 0) {
                availableWidth = Math.min(availableWidth, maxWidth);
            }
            if (minWidth > 0) {
                availableWidth = maxWidth > 0
                        ? Math.min(maxWidth, Math.max(availableWidth, minWidth))
                        : Math.max(availableWidth, minWidth);
            }
            availableWidth = Math.max(1, availableWidth);
        }
        // This pulls the width back inside the container after minWidth may have raised it. The
        // check below then rejects a minWidthPx that no longer fits, such as 400 in a 360 px
        // container.
        availableWidth = Math.min(contentWidth, availableWidth);
        // An unknown container height puts no bound on the height until the policy limits are
        // applied.
        int maxHeight = availableHeight > 0 ? availableHeight : Integer.MAX_VALUE;
        if (policy != null) {
            if (policy.maxHeightPx > 0) {
                maxHeight = Math.min(maxHeight, policy.maxHeightPx);
            }
            if (policy.maxHeightScreenRatio > 0f) {
                maxHeight = Math.min(
                        maxHeight,
                        Math.max(1, (int) (displayMetrics.heightPixels * policy.maxHeightScreenRatio))
                );
            }
        }
        int minHeight = policy == null
                ? 0
                : (int) (policy.minHeightDp * displayMetrics.density + 0.5f);
        if (minHeight > maxHeight || (policy != null && policy.minWidthPx > availableWidth)) {
            throw new WbtException(
                    WbtErrorCode.CONTAINER_INVALID,
                    "display style size constraints do not fit the host"
            );
        }
        // Height is chosen in this order: the container's own height, fixedHeightDp, the policy
        // aspect ratio, 100 dp for banners, 136 dp for a single image, and then the multi-image
        // formula.
        int height = availableHeight;
        if (height <= 0) {
            height = policy == null ? 0 : (int) (policy.fixedHeightDp * displayMetrics.density + 0.5f);
            if (height <= 0) {
                if (policy != null && policy.aspectRatio > 0f) {
                    height = Math.max(1, Math.round(availableWidth / policy.aspectRatio));
                } else if (adType == WbtAdType.BANNER) {
                    height = (int) (100 * displayMetrics.density + 0.5f);
                } else if (strategy.imageCount == 1) {
                    height = (int) (136 * displayMetrics.density + 0.5f);
                } else {
                    // 图片间距与左右边距合计
                    int spacing = (int) (((strategy.imageCount - 1) * 6 + 20) * displayMetrics.density + 0.5f);
                    // Example with three images at density 3 and width 1080: the spacing is 32 dp,
                    // or 96 px. The cell height is (1080 - 96) / 4.5 = 218.67, which rounds to
                    // 219. Adding 64 dp of text padding, or 192 px, gives 411.
                    int cellHeight = Math.round((availableWidth - spacing) / (strategy.imageCount * 1.5f));
                    int textPadding = (int) ((strategy.imageCount == 2 ? 80 : 64)
                            * displayMetrics.density + 0.5f);
                    height = cellHeight + textPadding;
                }
            }
        }
        // The minimum is applied before the maximum, so the maximum wins on conflict, and the
        // result is at least 1.
        return new RenderSize(
                availableWidth,
                Math.max(1, Math.min(maxHeight, Math.max(minHeight, height)))
        );
    }

    public final RenderSize calculateImageOnly(ViewGroup slot) {
        // Passing 0 as the screen width removes the screen fallback. A width found nowhere up the
        // chain is therefore at most 1 px before padding is subtracted.
        int width = measureWidth(slot, 0) - slot.getPaddingLeft() - slot.getPaddingRight();
        int height = measureHeight(slot) - slot.getPaddingTop() - slot.getPaddingBottom();
        if (width <= 0 || height <= 0) {
            throw new WbtException(
                    WbtErrorCode.CONTAINER_INVALID,
                    "image-only feed requires a measured or explicitly sized container"
            );
        }
        return new RenderSize(width, height);
    }

    /**
     * Only these six text fields count. appSize, description, iconUrl, downloadUrl and
     * forceDownload never make this true.
     */
    public static boolean hasAppInfo(AdMaterial material) {
        AppAsset app = material == null ? null : material.app;
        if (app == null) {
            return false;
        }
        return hasText(app.appName)
                || hasText(app.packageName)
                || hasText(app.version)
                || hasText(app.developer)
                || hasText(app.permissionUrl)
                || hasText(app.privacyUrl);
    }

    /**
     * Blank strings and the literal "null" in any case count as empty, so " NULL " returns false.
     */
    public static boolean hasText(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        return trimmed.length() > 0 && !"null".equalsIgnoreCase(trimmed);
    }
}
