/*
 * Renderers use this interface to report clicks, closes, video progress, companion and reward
 * events back to the host. Most methods are no-ops by default. Several defaults chain into one
 * another, so a host that overrides only a base method still hears about the variants: touch-aware
 * click and skip fall back to their plain forms, a render error closes the ad, and a splash
 * timeout falls through splash media failure to onPlaybackFailureClose. Only onClick() and
 * onClose() must be implemented.
 */
package com.telrolin.render;

import com.telrolin.sdk.WbtContentVideoCompanionView;

/** Render lifecycle callbacks. */
public interface RenderCallback {

    void onClick();

    default void onClick(AdTouchInfo touchInfo) {
        // The touch information is dropped when falling back to the plain click.
        onClick();
    }

    void onClose();

    default void onRenderError(Throwable throwable) {
        // Without an override, any render error reaches the host as a close.
        onClose();
    }

    default void onSkip() { }

    /** Skip click with touch information. */
    default void onSkip(AdTouchInfo touchInfo) {
        onSkip();
    }

    default void onVideoCached() { }
    default void onVideoStart() { }
    default void onVideoComplete() { }

    default void onVideoFirstQuartile() { }

    default void onVideoMidpoint() { }

    default void onVideoThirdQuartile() { }

    default void onVideoError() { }

    /** Called when a video playback failure requires closing the ad. */
    default void onPlaybackFailureClose() { }

    /** Called when interstitial media fails to load. */
    default void onInterstitialMediaLoadFailed() {
        onPlaybackFailureClose();
    }

    /** Called when splash media fails to load. */
    default void onSplashMediaLoadFailed() {
        onPlaybackFailureClose();
    }

    /** Called when the splash show times out; defaults to {@link #onSplashMediaLoadFailed()}. */
    default void onSplashShowTimeout() {
        // The chain runs from timeout to onSplashMediaLoadFailed to onPlaybackFailureClose, whose
        // default does nothing, so a host that overrides none of them sees no effect.
        onSplashMediaLoadFailed();
    }

    default void onVideoMute() { }
    default void onVideoUnmute() { }
    default void onVideoPause() { }
    default void onVideoResume() { }

    /** Called when a companion ad is shown. */
    default void onCompanionImpression(String companionAdSpaceId) { }

    /** Called when a companion ad is clicked. */
    default void onCompanionClick(String companionAdSpaceId, AdTouchInfo touchInfo) { }

    /** Whether the content video companion is managed by the host application. */
    default boolean shouldUseHostManagedContentVideoCompanion() {
        // False by default, so the host must opt in to take over the content video companion.
        return false;
    }

    /** Receives the content video companion view. */
    default void onContentVideoCompanionViewReady(WbtContentVideoCompanionView view) { }

    default void onTimeOver() { }
    default void onReward() { }

    //角标点击；0 = 权限，1 = 隐私协议
    int APP_INFO_PERMISSION = 0;
    int APP_INFO_PRIVACY = 1;
    /**
     * type is expected to be APP_INFO_PERMISSION or APP_INFO_PRIVACY.
     */
    default void onAppInfoClick(int type) { }

    /** Reports image loading progress. */
    default void onImageLoadProgress(int loadedBytes, int totalBytes, int imageCount) { }
    /** Called when an image finishes loading. */
    default void onImageLoadCompleted(int loadedBytes, int totalBytes, int imageCount) { }
}
