/*
 * Immutable pixel width and height pair for a rendered ad, stored as given without range checks.
 */
package com.telrolin.render;

/** Measured render size in pixels. */
public final class RenderSize {
    public final int widthPx;
    public final int heightPx;

    public RenderSize(int widthPx, int heightPx) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }
}
