/*
 * Computes what percentage of a view's area is on screen, from 0 to 100. It combines the view's
 * size, its VISIBLE flag, the rectangle from getGlobalVisibleRect and the alpha read through the
 * provider. Any of these that fails to read is mapped to a fixed fallback instead of throwing. A
 * view that is hidden, nearly transparent or of zero size reports 0.
 */
package com.telrolin.render;

import android.graphics.Rect;
import android.view.View;

import com.telrolin.obfuscated.telrolin_render.VisibilityPercentCalculator;

/** View visibility calculator. */
public final class ViewVisibilityCalculator {
    public interface VisibilityProvider {
    }

    /** Default visibility provider reading the view's alpha. */
    public static final class DefaultVisibilityProvider implements VisibilityProvider {
        public DefaultVisibilityProvider() {
        }

        public final float getViewAlpha(View view) {
            return view.getAlpha();
        }
    }

    public final DefaultVisibilityProvider provider;
    public final VisibilityPercentCalculator tracker = new VisibilityPercentCalculator();

    public ViewVisibilityCalculator() {
        this(new DefaultVisibilityProvider());
    }

    public ViewVisibilityCalculator(DefaultVisibilityProvider provider) {
        this.provider = provider;
    }

    public final int visiblePercent(View view) {
        if (view == null) {
            return 0;
        }
        int w;
        int h;
        Rect visibleRect;
        try {
            w = view.getWidth();
            h = view.getHeight();
            visibleRect = new Rect();
        } catch (Throwable ignored) {
            return 0;
        }
        boolean shown;
        try {
            shown = view.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            // A visibility that cannot be read is treated as visible.
            shown = true;
        }
        boolean visible = false;
        if (shown) {
            try {
                visible = view.getGlobalVisibleRect(visibleRect);
            } catch (Throwable ignored) {
                visible = false;
            }
        }
        // When the visibility check is skipped or fails, the rectangle is still empty, so both
        // spans are 0.
        int visibleW = visibleRect.right - visibleRect.left;
        int visibleH = visibleRect.bottom - visibleRect.top;
        float alpha;
        try {
            alpha = provider.getViewAlpha(view);
        } catch (Throwable ignored) {
            // An alpha that cannot be read counts as fully opaque.
            alpha = 1.0f;
        }
        // An alpha of 0.1 or less counts as invisible; a view faded to 0.05, for example, reports
        // 0.
        if (!visible || alpha <= 0.1f || w <= 0 || h <= 0 || visibleW <= 0 || visibleH <= 0) {
            return 0;
        }
        // Visible area is clamped to the view size, as a percentage of the full area.
        long visibleArea = Math.min(visibleW, (long) w) * Math.min(visibleH, (long) h);
        long totalArea = (long) w * h;
        if (totalArea > 0L) {
            return (int) Math.min(visibleArea * 100L / totalArea, 100L);
        }
        return 0;
    }
}
