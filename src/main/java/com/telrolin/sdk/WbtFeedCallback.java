/*
 * Extends the general ad callback with feed notifications about style resolution and application,
 * container size and image loading. Every method has an empty default, so an implementer overrides
 * only what it needs.
 */
package com.telrolin.sdk;

public interface WbtFeedCallback extends WbtAdCallback {
    default void onStyleResolved(WbtAdStyle style) {
    }

    /**
     * 带容器尺寸的样式回调，默认转发到 {@link #onStyleResolved(WbtAdStyle)}。
     */
    default void onStyleResolved(WbtAdStyle style, int containerWidth, int containerHeight) {
        // An implementer that overrides only the one-argument form still receives calls that carry
        // container dimensions.
        onStyleResolved(style);
    }

    /**
     * 样式包被业务容器成功消费。
     */
    default void onStyleApplied(WbtAdStyle style) {
    }

    /**
     * 业务容器无法消费当前样式包。
     *
     * @param style 无法消费的样式包。
     * @param error 样式应用错误。
     */
    default void onStyleApplyFailed(WbtAdStyle style, WbtError error) {
    }

    /**
     * 业务容器实际尺寸变化时调用。
     *
     * @param width 容器实际宽度。
     * @param height 容器实际高度。
     */
    default void onContainerSizeChanged(int width, int height, int adHeight, int imageInset) {
    }

    /**
     * 图片加载进度。
     */
    default void onImageLoadProgress(int index, int loadedCount, int totalCount) {
    }

    /**
     * 图片加载完成。
     */
    default void onImageLoadCompleted(int index, int firstWidth, int firstHeight) {
    }
}
