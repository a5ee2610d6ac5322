/*
 * Turns a render request into a RenderedAd. It checks the container and material against the ad
 * type, then either hands the request to the SDK view renderer or builds a view with a computed
 * size and style. On the builder path it may start an Open Measurement session, then layers the
 * splash countdown, splash show timeout, shake/tilt and measurement finish onto the ad's show,
 * pause, resume and destroy actions. Each binding step captures the actions already set and wraps
 * them, so call order fixes the final sequence. On destroy, the measurement session finishes
 * first, then shake/tilt stops, then the countdown is cancelled, and last the view's own lifecycle
 * runs. Every rejected request surfaces as a WbtException.
 */
package com.telrolin.render;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telrolin.core.WbtException;
import com.telrolin.core.strategy.DisplayStyle;
import com.telrolin.obfuscated.telrolin_render.SplashShakeTiltController;
import com.telrolin.obfuscated.telrolin_render.ShakeTiltConfig;
import com.telrolin.obfuscated.telrolin_render.SplashCountdownTimer;
import com.telrolin.render.api.ApiAdViewFactory;
import com.telrolin.render.api.SplashCountdownHost;
import com.telrolin.render.sdk.SdkViewRenderer;
import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtErrorCode;

public final class DefaultRenderEngine implements RenderEngine {
    public final AdStyleResolver styleResolver = new AdStyleResolver();
    public final AdaptiveSizeCalculator sizeCalculator = new AdaptiveSizeCalculator();
    public final ApiAdViewFactory apiViewFactory = new ApiAdViewFactory();
    public final SdkViewRenderer sdkViewRenderer = new SdkViewRenderer();

    @Override
    public RenderedAd render(RenderRequest request) {
        // A missing request or container is rejected before any material is examined.
        if (request == null || request.container == null)
            throw new WbtException(WbtErrorCode.CONTAINER_INVALID, "render container is invalid");
        // An image-only card with no image fails here, before any display style is considered.
        if (request.requestedStyle == WbtAdStyle.IMAGE_ONLY_CARD && !RenderMaterialUtils.hasImages(request.material))
            throw new WbtException(WbtErrorCode.MATERIAL_PARSE_FAILED, "image-only feed requires a static image");
        // The SDK's own view is used only for non-splash ads whose loaded ad carries an sdkView
        // and whose material has neither images nor video. A poster without images is kept off
        // this path so that it fails the canRender check below instead.
        boolean sdkRendererTriggered = !(request.adType == WbtAdType.POSTER && !RenderMaterialUtils.hasImages(request.material))
                && request.adType != WbtAdType.SPLASH
                && request.loadedAd != null && request.loadedAd.sdkView != null
                && !RenderMaterialUtils.hasImages(request.material) && !RenderMaterialUtils.hasVideo(request.material);
        if (sdkRendererTriggered) {
            // The SDK renderer's result is returned as is, without the sizing, measurement or
            // splash bindings that follow.
            return sdkViewRenderer.render(request);
        }
        DisplayStyle selectedDisplayStyle = request.displayStyle;
        WbtAdType renderType = request.adType;
        // Falls back to DEFAULT when a card style is requested, when the ad type has no display
        // styles, or when none was chosen.
        if (request.requestedStyle == WbtAdStyle.IMAGE_ONLY_CARD
                || request.requestedStyle == WbtAdStyle.OBJECT_CARD
                || !DisplayStyle.supports(request.adType)
                || selectedDisplayStyle == null) {
            selectedDisplayStyle = DisplayStyle.DEFAULT;
        }
        // A non-default style checks the static material against that style's image count, and a
        // non-null message becomes the exception text.
        if (selectedDisplayStyle != DisplayStyle.DEFAULT) {
            String displayError = RenderMaterialUtils.staticDisplayValidationError(
                    request.material,
                    selectedDisplayStyle.imageCount
            );
            if (displayError != null) {
                throw new WbtException(WbtErrorCode.MATERIAL_PARSE_FAILED, displayError);
            }
        }
        // Posters need images, splash needs images or video, the four video types need video, and
        // every other type passes. For example, a DRAW ad with only images is refused.
        boolean canRender = renderType == WbtAdType.POSTER ? RenderMaterialUtils.hasImages(request.material)
                : (renderType == WbtAdType.SPLASH ? RenderMaterialUtils.hasImages(request.material) || RenderMaterialUtils.hasVideo(request.material)
                : (!(renderType == WbtAdType.REWARD_VIDEO || renderType == WbtAdType.FULLSCREEN_VIDEO
                || renderType == WbtAdType.CONTENT_VIDEO || renderType == WbtAdType.DRAW)
                || RenderMaterialUtils.hasVideo(request.material)));
        if (!canRender)
            throw new WbtException(WbtErrorCode.MATERIAL_PARSE_FAILED, "ad material is not supported by ad type");

        RenderedAd ad = new RenderedAd();
        // A fresh default policy is built when the caller gave none, so the edits below never
        // touch the caller's object.
        RenderSizePolicy sizePolicy = request.sizePolicy != null
                ? request.sizePolicy
                : new RenderSizePolicy();
        // Non-default display styles with no caller policy drop both the minimum height and the
        // screen-ratio height cap by setting them to zero.
        if (request.sizePolicy == null && selectedDisplayStyle != DisplayStyle.DEFAULT) {
            sizePolicy.minHeightDp = 0;
            sizePolicy.maxHeightScreenRatio = 0f;
        }
        // Image-only cards are sized from the container alone, display styles from the policy and
        // style, and everything else from the material and policy.
        ad.size = request.requestedStyle == WbtAdStyle.IMAGE_ONLY_CARD
                ? sizeCalculator.calculateImageOnly(request.container)
                : (selectedDisplayStyle != DisplayStyle.DEFAULT
                ? sizeCalculator.calculateDisplayStyle(
                request.container,
                sizePolicy,
                selectedDisplayStyle,
                request.adType
        )
                : sizeCalculator.calculate(request.container, request.material, sizePolicy));
        // Rich media is considered only for DEFAULT style with a non-blank htmlMraid string; a
        // display style ignores it entirely.
        boolean htmlMraid = selectedDisplayStyle == DisplayStyle.DEFAULT
                && request.material != null
                && request.material.htmlMraid != null
                && request.material.htmlMraid.trim().length() > 0;
        if (htmlMraid && request.adType != WbtAdType.BANNER) {
            throw new WbtException(WbtErrorCode.MATERIAL_PARSE_FAILED, "HTML/MRAID is only enabled for banner");
        }
        // The registry must report a rich media renderer before the banner path is taken.
        if (htmlMraid && !RichMediaRendererRegistry.isAvailable()) {
            throw new WbtException(WbtErrorCode.MATERIAL_PARSE_FAILED, "MRAID module is not installed");
        }
        // A display style dictates its own render style, rich media always uses the compact text
        // banner, and otherwise the resolver picks one using the size computed above.
        WbtAdStyle renderStyle = selectedDisplayStyle != DisplayStyle.DEFAULT
                ? selectedDisplayStyle.renderStyle
                : (htmlMraid
                ? WbtAdStyle.COMPACT_TEXT_BANNER
                : styleResolver.resolve(request.adType, request.material, request.requestedStyle, ad.size));
        ad.style = renderStyle;
        // An IllegalArgumentException from either view builder, including the ones
        // createRichMediaBanner converts from other failures, is reported as a material parse
        // failure.
        try {
            ad.view = htmlMraid
                    ? createRichMediaBanner(request, sizePolicy)
                    : apiViewFactory.create(
                    request.container,
                    request.material,
                    renderStyle,
                    request.adType,
                    ad.size,
                    sizePolicy,
                    request.callback,
                    selectedDisplayStyle
            );
        } catch (IllegalArgumentException e) {
            throw new WbtException(WbtErrorCode.MATERIAL_PARSE_FAILED, "unsafe HTML/MRAID creative");
        }
        // The video flag for measurement is set only for DEFAULT style with a render style other
        // than image-only card and with video in the material.
        ad.openMeasurementSession = startOpenMeasurement(
                ad.view,
                request.material,
                selectedDisplayStyle == DisplayStyle.DEFAULT
                        && renderStyle != WbtAdStyle.IMAGE_ONLY_CARD
                        && RenderMaterialUtils.hasVideo(request.material)
        );
        // If the material has a verification resource that is not browser optional but no session
        // started, the view is torn down, any error from that is ignored, and the render fails.
        if (requiresMeasurement(request.material) && ad.openMeasurementSession == null) {
            if (ad.view instanceof RenderLifecycleController) {
                try {
                    ((RenderLifecycleController) ad.view).onDestroy();
                } catch (Throwable ignored) {
                }
            }
            throw new WbtException(WbtErrorCode.MATERIAL_PARSE_FAILED,
                    "required OMID measurement session is unavailable");
        }
        // Lifecycle-aware views own show, pause, resume and destroy, and these actions become the
        // base that later wrappers chain onto.
        if (ad.view instanceof RenderLifecycleController) {
            RenderLifecycleController lifecycle = (RenderLifecycleController) ad.view;
            ad.showAction = lifecycle::onShow;
            ad.pauseAction = lifecycle::onPause;
            ad.resumeAction = lifecycle::onResume;
            ad.destroyAction = lifecycle::onDestroy;
        } else {
            RenderCallback callback;
            // Plain views get only a show action, and only when the material has video and a
            // callback exists; that action reports video start.
            if (RenderMaterialUtils.hasVideo(request.material) && (callback = request.callback) != null) {
                ad.showAction = () -> callback.onVideoStart();
            }
        }
        // Order matters: each step below wraps the actions set before it, so the measurement
        // finish ends up outermost on destroy.
        bindSplashCountdown(request, ad);
        configureSplashTimeout(request, ad);
        bindSplashShakeTilt(request, ad);
        wrapDestroyWithMeasurementFinish(ad);
        // Views without layout params get FrameLayout params matching the computed pixel size.
        if (ad.view.getLayoutParams() == null) {
            ad.view.setLayoutParams(new FrameLayout.LayoutParams(ad.size.widthPx, ad.size.heightPx));
        }
        return ad;
    }

    /**
     * Returns null when no rich media renderer is registered. Otherwise a missing view, or any
     * failure other than IllegalArgumentException, is rethrown as IllegalArgumentException, so
     * that render maps every failure to one error code.
     */
    private View createRichMediaBanner(RenderRequest request, RenderSizePolicy sizePolicy) {
        ViewGroup container = request.container;
        AdMaterial material = request.material;
        String htmlMraid = material.htmlMraid;
        RenderCallback callback = request.callback;
        int htmlResourceLoadTimeoutMs = sizePolicy.htmlResourceLoadTimeoutMs;
        RichMediaRenderer renderer = RichMediaRendererRegistry.renderer.get();
        if (renderer == null) {
            return null;
        }
        try {
            View view = renderer.createBanner(
                    container,
                    material,
                    htmlMraid,
                    callback,
                    htmlResourceLoadTimeoutMs
            );
            if (view == null) {
                throw new IllegalArgumentException("rich media renderer returned no view");
            }
            return view;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalArgumentException("rich media renderer failed");
        }
    }

    /**
     * Returns a session only when an adapter is registered and available, the view and config
     * exist, and the versions are compatible. Any thrown error yields null instead of failing the
     * render.
     */
    private static OpenMeasurementSession startOpenMeasurement(View adView, AdMaterial material,
                                                               boolean video) {
        OpenMeasurementConfig config = material == null
                ? null
                : material.openMeasurement;
        OpenMeasurementAdapter adapter = OpenMeasurementRegistry.adapter.get();
        if (adapter == null || adView == null || config == null) {
            return null;
        }
        try {
            if (!adapter.isAvailable()) {
                return null;
            }
            String requestedVersion = config.omidApiVersion;
            String installedVersion = adapter.omidVersion();
            // For example, a requested version parsing to {1, 3} passes with an installed {1, 4}
            // and fails with {1, 2} or {2, 0}; a version that does not parse also fails.
            int[] requested = OpenMeasurementRegistry.parseOmidVersion(requestedVersion);
            int[] installed = OpenMeasurementRegistry.parseOmidVersion(installedVersion);
            // Major versions must match and the installed minor version must be at least the requested one.
            if (requested == null || installed == null
                    || requested[0] != installed[0]
                    || installed[1] < requested[1]) {
                return null;
            }
            return adapter.start(adView, config, video);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only when the material has an OMID config holding at least one resource that is not
     * browser optional.
     */
    private static boolean requiresMeasurement(AdMaterial material) {
        OpenMeasurementConfig config = material == null
                ? null
                : material.openMeasurement;
        if (config == null) {
            return false;
        }
        return config.requiresMeasurement();
    }

    /**
     * Chains the measurement finish ahead of the existing destroy action. The session field is
     * cleared and the previous destroy runs whether finish succeeds or throws, so a failing finish
     * does not skip view teardown. Nothing is wrapped when no session started.
     */
    private static void wrapDestroyWithMeasurementFinish(RenderedAd ad) {
        OpenMeasurementSession measurement = ad.openMeasurementSession;
        if (measurement == null) {
            return;
        }
        Runnable previousDestroy = ad.destroyAction;
        ad.destroyAction = () -> {
            boolean validDestroyOrder = false;
            try {
                measurement.finish();
                validDestroyOrder = true;
            } catch (Throwable ignored) {
            } finally {
                // Clearing the field means later readers see no active session, even when finish
                // failed.
                ad.openMeasurementSession = null;
                if (!validDestroyOrder) {
                    if (previousDestroy != null) {
                        previousDestroy.run();
                    }
                    return;
                }
            }
            if (previousDestroy != null) {
                previousDestroy.run();
            }
        };
    }

    /**
     * Skipped for non-splash ads, for a missing callback or view, or when SDK events drive the
     * lifecycle. The timer runs a fixed 5000 ms. A countdown host starts it itself through the
     * start action, while other views start it from the show action after the previous show.
     */
    private static void bindSplashCountdown(RenderRequest request, RenderedAd ad) {
        if (request.adType != WbtAdType.SPLASH || request.callback == null || ad.view == null
                || ad.sdkEventsDriveLifecycle) {
            return;
        }
        SplashCountdownHost host = ad.view instanceof SplashCountdownHost
                ? (SplashCountdownHost) ad.view : null;
        int durationMs = SplashCountdownHost.DISPLAY_DURATION_MS;
        if (host != null) {
            host.setSplashCountdownDurationMs(durationMs);
        }
        SplashCountdownTimer countdownTimer = new SplashCountdownTimer(request.callback, ad.view);
        Runnable previousShow = ad.showAction;
        Runnable previousPause = ad.pauseAction;
        Runnable previousResume = ad.resumeAction;
        Runnable previousDestroy = ad.destroyAction;
        if (host != null) {
            host.setSplashCountdownStartAction(countdownTimer::start);
            // Show is left unchanged because the host decides when the countdown starts.
            ad.showAction = previousShow;
        } else {
            ad.showAction = () -> {
                if (previousShow != null) {
                    previousShow.run();
                }
                countdownTimer.start();
            };
        }
        ad.pauseAction = () -> {
            if (previousPause != null) {
                previousPause.run();
            }
            // Stop the pending countdown and keep the time still left.
            View timerView;
            if (!countdownTimer.destroyed && !countdownTimer.finished && countdownTimer.running
                    && (timerView = countdownTimer.view) != null) {
                timerView.removeCallbacks(countdownTimer.finishTask);
                // For example, with 5000 ms left, a start at uptime 10000 and a pause at 12000,
                // 2000 ms have elapsed and 3000 remain. Any overshoot is clamped to 1 ms so that
                // resume still posts a task.
                long elapsedMs = SystemClock.uptimeMillis() - countdownTimer.startedAtMs;
                countdownTimer.remainingMs = Math.max(1L, countdownTimer.remainingMs - elapsedMs);
                countdownTimer.running = false;
                countdownTimer.paused = true;
            }
        };
        ad.resumeAction = () -> {
            if (previousResume != null) {
                previousResume.run();
            }
            // Restart the countdown with the remaining time, or the full duration if none is left.
            if (!countdownTimer.destroyed && !countdownTimer.finished && countdownTimer.paused) {
                long remainingMs = countdownTimer.remainingMs;
                if (remainingMs <= 0L) {
                    remainingMs = SplashCountdownHost.DISPLAY_DURATION_MS;
                }
                if (countdownTimer.view != null) {
                    countdownTimer.remainingMs = Math.max(1L, remainingMs);
                    countdownTimer.startedAtMs = SystemClock.uptimeMillis();
                    countdownTimer.running = true;
                    countdownTimer.paused = false;
                    // Removing before posting keeps a repeated resume from queueing a second
                    // finish task.
                    countdownTimer.view.removeCallbacks(countdownTimer.finishTask);
                    countdownTimer.view.postDelayed(countdownTimer.finishTask, countdownTimer.remainingMs);
                }
            }
        };
        // Marks the timer destroyed so that later pause and resume do nothing, cancels its pending
        // finish task, and runs the previous destroy from finally even if this part throws.
        ad.destroyAction = () -> {
            try {
                countdownTimer.destroyed = true;
                countdownTimer.running = false;
                countdownTimer.paused = false;
                View timerView = countdownTimer.view;
                if (timerView != null) {
                    timerView.removeCallbacks(countdownTimer.finishTask);
                }
            } finally {
                if (previousDestroy != null) {
                    previousDestroy.run();
                }
            }
        };
    }

    /**
     * Only countdown hosts get a show timeout: 5000 ms for video material and 6000 ms otherwise,
     * reported through the callback's onSplashShowTimeout.
     */
    private static void configureSplashTimeout(RenderRequest request, RenderedAd ad) {
        if (request.adType != WbtAdType.SPLASH || request.callback == null || ad.view == null
                || ad.sdkEventsDriveLifecycle) {
            return;
        }
        if (!(ad.view instanceof SplashCountdownHost)) {
            return;
        }
        ((SplashCountdownHost) ad.view).configureSplashShowTimeout(
                RenderMaterialUtils.hasVideo(request.material) ? 5_000 : 6_000,
                request.callback::onSplashShowTimeout
        );
    }

    /**
     * Adds shake and tilt interaction for splash ads whose style is not full-screen image or video
     * and whose sensitivity or tilt angle enables at least one of the two.
     */
    private static void bindSplashShakeTilt(RenderRequest request, RenderedAd ad) {
        if (request.adType != WbtAdType.SPLASH || request.callback == null || ad.view == null
                || ad.sdkEventsDriveLifecycle) {
            return;
        }
        WbtAdStyle style = ad.style;
        int sensitivity = request.splashShakeSensitivity;
        double tiltAngle = request.splashTiltAngle;
        ShakeTiltConfig styleConfig;
        boolean supported = request.adType == WbtAdType.SPLASH
                && style != WbtAdStyle.FULL_SCREEN_IMAGE
                && style != WbtAdStyle.FULL_SCREEN_VIDEO
                && (
                (styleConfig = new ShakeTiltConfig(sensitivity, tiltAngle)).shakeEnabled
                        || styleConfig.tiltEnabled
        );
        if (!supported) {
            return;
        }
        ShakeTiltConfig config = new ShakeTiltConfig(
                request.splashShakeSensitivity,
                request.splashTiltAngle
        );
        if (!config.shakeEnabled && !config.tiltEnabled) {
            return;
        }
        SplashShakeTiltController controller = new SplashShakeTiltController(
                ad.view,
                config,
                request.callback
        );
        Runnable previousShow = ad.showAction;
        Runnable previousPause = ad.pauseAction;
        Runnable previousResume = ad.resumeAction;
        Runnable previousDestroy = ad.destroyAction;
        // Show and resume start the controller after the earlier actions, and pause stops it
        // before them. Destroy stops it before the earlier teardown, which still runs if stopping
        // throws.
        ad.showAction = () -> {
            if (previousShow != null) {
                previousShow.run();
            }
            controller.start();
        };
        ad.pauseAction = () -> {
            controller.stop();
            if (previousPause != null) {
                previousPause.run();
            }
        };
        ad.resumeAction = () -> {
            if (previousResume != null) {
                previousResume.run();
            }
            controller.start();
        };
        ad.destroyAction = () -> {
            try {
                controller.stop();
            } finally {
                if (previousDestroy != null) {
                    previousDestroy.run();
                }
            }
        };
    }

}
