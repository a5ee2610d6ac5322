/*
 * Builds the native view of an API ad from its material, with plain Android views. The layout
 * comes from ApiRenderLayoutPlanner: a display style's plan when one is set, otherwise the render
 * style's. Images load through ApiImageLoader and video plays in ApiVideoView, through the
 * installed VideoCacheProvider when there is one. The RenderSizePolicy sets paddings, text,
 * corners, elevation, cropping, the blurred background, lazy image loading, autoplay, pause on
 * scroll and the reward skip delay. The root ApiAdView reports clicks with their touch points,
 * close, skip, the video events, reward, companions, app info links and image loading through the
 * RenderCallback; it is the RenderLifecycleController of the ad and, for a splash, its
 * SplashCountdownHost. Material that has nothing to show for the style is refused with
 * IllegalArgumentException.
 */
package com.telrolin.render.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.telrolin.core.strategy.DisplayStyle;
import com.telrolin.core.video.VideoCacheProvider;
import com.telrolin.core.video.VideoCacheRegistry;
import com.telrolin.render.AdMaterial;
import com.telrolin.render.AdTouchInfo;
import com.telrolin.render.AppAsset;
import com.telrolin.render.CompanionAd;
import com.telrolin.render.CropMode;
import com.telrolin.render.ImageAsset;
import com.telrolin.render.RenderCallback;
import com.telrolin.render.RenderLifecycleController;
import com.telrolin.render.RenderMaterialUtils;
import com.telrolin.render.RenderSize;
import com.telrolin.render.RenderSizePolicy;
import com.telrolin.render.RenderTaskGuard;
import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtContentVideoCompanionView;
import com.telrolin.sdk.WbtInitConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one planner and one image loader for every view it builds; ApiAdView and ApiVideoView are
 * inner classes, so they reach imageLoader through this factory.
 */
public final class ApiAdViewFactory {
    /** Light grey shown until an image arrives, and where none does. */
    public static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;
    /**
     * Background of the whole view behind a dialog card.
     */
    public static final int DIM_COLOR = 0x99000000;
    /**
     * Translucent background behind the full-screen text column and behind the skip and mute
     * controls.
     */
    public static final int OVERLAY_COLOR = 0x80000000;
    /**
     * Colour of the app info links when the text sits on the black full-screen background.
     */
    public static final int LINK_ON_DARK_COLOR = 0xFF8AB4F8;

    public final ApiRenderLayoutPlanner planner = new ApiRenderLayoutPlanner();
    public final ApiImageLoader imageLoader = new ApiImageLoader();

    /**
     * Chooses the layout plan, checks that the material can fill it, then builds the view. Images
     * begin loading in the constructor, after the lazy delay on attach, or at onShow, whichever
     * comes first. Video and the countdown wait for onShow.
     */
    public View create(ViewGroup container, AdMaterial material, WbtAdStyle style, WbtAdType adType,
                       RenderSize size, RenderSizePolicy sizePolicy, RenderCallback callback,
                       DisplayStyle displayStyle) {
        // A null container and a null material both give the same error.
        if (container == null || material == null) {
            throw new IllegalArgumentException("ad material is empty");
        }
        // Null and DisplayStyle.DEFAULT both fall back to the plan for the render style.
        ApiRenderLayoutSpec spec = displayStyle != null && displayStyle != DisplayStyle.DEFAULT
                ? planner.planDisplayStyle(displayStyle) : planner.plan(style);
        // Video is used only when the plan shows a video badge and the material has video;
        // otherwise the ad renders from images even when the material has a video.
        boolean video = spec.videoBadge && RenderMaterialUtils.hasVideo(material);
        List<String> imageUrls = imageUrls(material);
        boolean hasText = WbtInitConfig.trimToNull(material.title) != null || WbtInitConfig.trimToNull(material.description) != null;
        // A style with image slots needs an image or video, except a dialog, which may go on with
        // text alone.
        if (spec.imageSlots > 0 && !spec.dialog && !video && imageUrls.isEmpty()) {
            throw new IllegalArgumentException("ad material has no image or video for " + style);
        }
        // Text alone is enough here. For example, a dialog with only a title and no media passes
        // both checks.
        if (!video && imageUrls.isEmpty() && !hasText) {
            throw new IllegalArgumentException("ad material has nothing to show");
        }
        // A null size policy becomes a default RenderSizePolicy, so the view never reads a null
        // policy.
        return new ApiAdView(container.getContext(), material, style, adType, spec, video, imageUrls,
                size, sizePolicy == null ? new RenderSizePolicy() : sizePolicy, callback);
    }

    /** Distinct static images first, then any other image with a URL. */
    private static List<String> imageUrls(AdMaterial material) {
        List<String> urls = new ArrayList<>();
        for (ImageAsset asset : RenderMaterialUtils.distinctRenderableImages(material)) {
            urls.add(asset.url.trim());
        }
        // The fallback runs only when no distinct renderable image was found. It takes any image
        // with a non-blank URL, trimmed and without repeats; for example [" a ", "a", null] gives
        // [a].
        if (urls.isEmpty() && material.images != null) {
            for (ImageAsset asset : material.images) {
                String url = asset == null ? null : WbtInitConfig.trimToNull(asset.url);
                if (url != null && !urls.contains(url)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /** One image view and the image it shows, blurred for a full-screen background. */
    public static final class ImageSlot {
        public final ImageView view;
        public final String url;
        public final boolean blurred;

        ImageSlot(ImageView view, String url, boolean blurred) {
            this.view = view;
            this.url = url;
            this.blurred = blurred;
        }
    }

    /**
     * The ad's root view. It owns the touch record, the video, the splash countdown and the
     * controls, and forwards the lifecycle to the video.
     */
    public final class ApiAdView extends FrameLayout implements RenderLifecycleController, SplashCountdownHost {
        public final AdMaterial material;
        public final WbtAdStyle style;
        public final WbtAdType adType;
        public final ApiRenderLayoutSpec spec;
        public final RenderSizePolicy policy;
        public final RenderCallback callback;
        /**
         * Main-thread handler for the countdown ticks, the show timeout and the lazy image
         * request; onDestroy clears every callback on it.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Written by dispatchTouchEvent and passed to the click, skip and companion callbacks, so
         * it holds the points of the latest gesture.
         */
        public final AdTouchInfo touch = new AdTouchInfo();
        /**
         * Filled by buildImages in the constructor; when there is a blurred background slot, it
         * comes first.
         */
        public final List<ImageSlot> imageSlots = new ArrayList<>();
        /**
         * Null for an image ad; built only by buildVideo.
         */
        public ApiVideoView videoView;
        /**
         * Null unless a dialog, a banner with close enabled, or full-screen non-splash video adds
         * it.
         */
        public Button closeButton;
        public TextView skipButton;
        public View companionView;
        public CompanionAd companion;

        /**
         * Lets onShow run once; onResume and the scroll handling do nothing until it is set.
         */
        private boolean shown;
        private boolean destroyed;
        /**
         * requestImages can be reached from the constructor, the lazy delay and onShow, and this
         * flag makes it load only once.
         */
        private boolean imagesRequested;
        private int imagesLoaded;
        private int imagesFailed;
        /**
         * Becomes true when any image loads or the video is prepared; the splash show timeout
         * fires only while it is false.
         */
        private boolean mediaReady;
        private boolean companionReported;
        private int countdownMs = SplashCountdownHost.DISPLAY_DURATION_MS;
        /**
         * Milliseconds still to show on the skip control, reduced by 1000 on each tick.
         */
        private int countdownLeftMs;
        /**
         * Supplied by the splash host; while it is null, onShow and onResume do not run the
         * countdown.
         */
        private Runnable countdownStartAction;
        private Runnable showTimeoutAction;
        private int showTimeoutMs;
        /**
         * These runnables are held as fields so that removeCallbacks can find the same instances
         * that were posted.
         */
        private final Runnable showTimeoutTask = this::onShowTimeout;
        private final Runnable countdownTick = this::tickCountdown;
        private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::onScrollChanged;

        ApiAdView(Context context, AdMaterial material, WbtAdStyle style, WbtAdType adType,
                  ApiRenderLayoutSpec spec, boolean video, List<String> imageUrls, RenderSize size,
                  RenderSizePolicy policy, RenderCallback callback) {
            super(context);
            this.material = material;
            this.style = style;
            this.adType = adType;
            this.spec = spec;
            this.policy = policy;
            this.callback = callback;
            // With neither video nor images there is nothing to wait for, so the show timeout is
            // never armed.
            mediaReady = !video && imageUrls.isEmpty();

            LinearLayout card = new LinearLayout(context);
            // A compact plan puts media and text side by side in a row; other plans stack them.
            card.setOrientation(spec.compact ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            card.setGravity(spec.compact ? Gravity.CENTER_VERTICAL : Gravity.NO_GRAVITY);
            // A negative policy padding means unset and falls back to 8dp; any side with its own
            // non-negative value overrides the shared padding.
            int padding = policy.contentPaddingPx >= 0 ? policy.contentPaddingPx : dp(8);
            card.setPadding(side(policy.contentPaddingLeftPx, padding), side(policy.contentPaddingTopPx, padding),
                    side(policy.contentPaddingRightPx, padding), side(policy.contentPaddingBottomPx, padding));
            GradientDrawable background = new GradientDrawable();
            background.setColor(spec.fullScreen ? Color.BLACK : Color.WHITE);
            // A negative radius is clamped to 0, and outline clipping is turned on only for a
            // positive radius, so children are cut to the rounded corners.
            background.setCornerRadius(Math.max(0, policy.containerCornerRadiusPx));
            card.setBackground(background);
            card.setClipToOutline(policy.containerCornerRadiusPx > 0);
            // A negative elevation leaves the card's default elevation.
            if (policy.shadowElevationDp >= 0f) {
                card.setElevation(dp(policy.shadowElevationDp));
            }

            // buildImages returns null when there is no URL to fill a slot.
            View media = video ? buildVideo(context) : buildImages(context, imageUrls);
            View texts = buildTexts(context);
            // In full screen the media fills the view, the texts float at the bottom over a
            // translucent band, and the companion sits 56dp below the top.
            if (spec.fullScreen) {
                addView(media, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (texts != null) {
                    texts.setBackgroundColor(OVERLAY_COLOR);
                    addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                }
                if (companionView != null) {
                    LayoutParams companionParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(60), Gravity.TOP);
                    companionParams.topMargin = dp(56);
                    addView(companionView, companionParams);
                }
            } else {
                int spacing = policy.textImageSpacingPx >= 0 ? policy.textImageSpacingPx : dp(8);
                // Compact media takes a third of the requested width (900 px gives 300 px), or
                // 96dp without a size. Stacked media takes the height left over, through weight 1.
                LinearLayout.LayoutParams mediaParams = spec.compact
                        ? new LinearLayout.LayoutParams(size != null && size.widthPx > 0 ? size.widthPx / 3 : dp(96),
                        LinearLayout.LayoutParams.MATCH_PARENT)
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
                LinearLayout.LayoutParams textParams = spec.compact
                        ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Media appears in the card only when the plan has image slots, even if a media
                // view was built.
                boolean hasMedia = media != null && spec.imageSlots > 0;
                if (hasMedia && spec.mediaFirst) {
                    card.addView(media, mediaParams);
                }
                // A poster plan shows no text column inside the card.
                if (texts != null && !spec.poster) {
                    if (hasMedia) {
                        if (spec.compact) {
                            // In a row, the spacing goes on the text's side that faces the media.
                            textParams.setMarginStart(spec.mediaFirst ? spacing : 0);
                            textParams.setMarginEnd(spec.mediaFirst ? 0 : spacing);
                        } else {
                            textParams.topMargin = spacing;
                        }
                    }
                    card.addView(texts, textParams);
                }
                if (hasMedia && !spec.mediaFirst) {
                    card.addView(media, mediaParams);
                }
                if (companionView != null) {
                    card.addView(companionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));
                }
                // A dialog dims the whole view and centres the card with 32dp side margins and a
                // height of at least 240dp.
                if (spec.dialog) {
                    setBackgroundColor(DIM_COLOR);
                    LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    cardParams.leftMargin = dp(32);
                    cardParams.rightMargin = dp(32);
                    card.setMinimumHeight(dp(240));
                    addView(card, cardParams);
                } else {
                    addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            }
            // The whole view reports a click; children with their own listeners (close, skip,
            // mute, links, companion) take their own taps instead.
            setOnClickListener(unused -> click());
            if (spec.fullScreen || spec.dialog) {
                setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            // The close button of a full-screen non-splash video starts hidden and appears through
            // showCloseControl at completion or after a skip.
            boolean fullScreenVideo = video && spec.fullScreen && adType != WbtAdType.SPLASH;
            // A dialog, or a banner whose bannerCloseEnabled is TRUE, gets a close button that is
            // visible from the start; a null flag counts as off.
            if (spec.dialog || (adType == WbtAdType.BANNER && Boolean.TRUE.equals(material.bannerCloseEnabled))) {
                addCloseButton(View.VISIBLE);
            } else if (fullScreenVideo) {
                addCloseButton(View.GONE);
            }
            // A splash shows its skip control at once and the countdown writes into it. A
            // full-screen video's skip stays hidden until checkProgress passes the skip offset.
            if (adType == WbtAdType.SPLASH || fullScreenVideo) {
                skipButton = control(adType == WbtAdType.SPLASH ? "跳过" : "跳过广告");
                skipButton.setVisibility(adType == WbtAdType.SPLASH ? View.VISIBLE : View.GONE);
                skipButton.setOnClickListener(unused -> skip());
                LayoutParams skipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
                skipParams.topMargin = dp(16);
                skipParams.rightMargin = dp(16);
                addView(skipButton, skipParams);
            }
            // Without lazy loading, images are requested now; otherwise onAttachedToWindow
            // schedules the request after the policy delay.
            if (!policy.lazyImageLoadEnabled) {
                requestImages();
            }
        }

        private int side(int value, int fallback) {
            return value >= 0 ? value : fallback;
        }

        /**
         * Converts dp to pixels with the display density and rounds, for example 8dp at density
         * 2.75 gives 22 px.
         */
        private int dp(float value) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
        }

        private TextView control(String label) {
            TextView control = new TextView(getContext());
            control.setText(label);
            control.setTextColor(Color.WHITE);
            control.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            control.setPadding(dp(10), dp(4), dp(10), dp(4));
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(OVERLAY_COLOR);
            shape.setCornerRadius(dp(12));
            control.setBackground(shape);
            return control;
        }

        private void addCloseButton(int visibility) {
            closeButton = new Button(getContext());
            closeButton.setText("关闭");
            closeButton.setVisibility(visibility);
            closeButton.setOnClickListener(unused -> {
                if (callback != null) {
                    callback.onClose();
                }
            });
            // For a splash or full-screen view the close button goes top-start, because the skip
            // control sits top-end; in other layouts it goes top-end.
            addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    (adType == WbtAdType.SPLASH || spec.fullScreen ? Gravity.TOP | Gravity.START : Gravity.TOP | Gravity.END)));
        }

        private View buildImages(Context context, List<String> urls) {
            // Slots are capped by the URLs at hand, and a plan without slots still shows one
            // image; for example 3 slots with 5 URLs gives 3, and no URLs gives none and a null
            // view.
            int slots = spec.imageSlots > 0 ? Math.min(spec.imageSlots, urls.size()) : Math.min(1, urls.size());
            if (slots == 0) {
                return null;
            }
            FrameLayout frame = new FrameLayout(context);
            // The blurred background reuses the first URL behind the grid and is added to
            // imageSlots, so it loads and counts like any other image.
            if (spec.fullScreen && policy.allowBlurBackground) {
                ImageView blurred = new ImageView(context);
                blurred.setScaleType(ImageView.ScaleType.CENTER_CROP);
                frame.addView(blurred, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                imageSlots.add(new ImageSlot(blurred, urls.get(0), true));
            }
            LinearLayout grid = new LinearLayout(context);
            grid.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = null;
            // Four images form a 2x2 grid; any other count stays in one row, so 3 gives a single
            // row of 3.
            int perRow = slots == 4 ? 2 : slots;
            for (int i = 0; i < slots; i++) {
                // A new row starts every perRow images; rows share the height through weight 1.
                if (i % perRow == 0) {
                    row = new LinearLayout(context);
                    grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                }
                ImageView image = new ImageView(context);
                GradientDrawable placeholder = new GradientDrawable();
                placeholder.setColor(PLACEHOLDER_COLOR);
                placeholder.setCornerRadius(Math.max(0, policy.imageCornerRadiusPx));
                image.setBackground(placeholder);
                image.setClipToOutline(policy.imageCornerRadiusPx > 0);
                image.setScaleType(scaleType());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                // A 4dp gap goes before every image in a row except the first.
                if (i % perRow > 0) {
                    params.setMarginStart(dp(4));
                }
                row.addView(image, params);
                imageSlots.add(new ImageSlot(image, urls.get(i), false));
            }
            frame.addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return frame;
        }

        private ImageView.ScaleType scaleType() {
            // FIT_CENTER is used when asked for, or over a blurred background so the whole image
            // stays visible; everything else is centre-cropped.
            if (policy.cropMode == CropMode.FIT_CENTER || (spec.fullScreen && policy.allowBlurBackground)) {
                return ImageView.ScaleType.FIT_CENTER;
            }
            return ImageView.ScaleType.CENTER_CROP;
        }

        private View buildVideo(Context context) {
            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(Color.BLACK);
            videoView = new ApiVideoView(context, this);
            frame.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            String cover = WbtInitConfig.trimToNull(material.video.coverUrl);
            if (cover != null) {
                ImageView coverView = new ImageView(context);
                coverView.setScaleType(scaleType());
                frame.addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                videoView.coverView = coverView;
                // The cover loads at once with no result callback, so it is not counted in the
                // image progress and does not mark the media ready.
                imageLoader.loadInto(cover, coverView, false, policy.imageLoadTimeoutMs, null, cover.startsWith("https:"), true);
            }
            // The label follows the current mute state; a tap flips the mute through setMuted and
            // updates the label to match.
            TextView mute = control(videoView.muted ? "开启声音" : "静音");
            mute.setOnClickListener(unused -> {
                videoView.setMuted(!videoView.muted);
                mute.setText(videoView.muted ? "开启声音" : "静音");
            });
            frame.addView(mute, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            // Companions are built only here, so only video ads get one.
            buildCompanion(context);
            return frame;
        }

        private void buildCompanion(Context context) {
            // The first companion with a non-blank static resource URL is used and the rest are
            // ignored.
            for (CompanionAd candidate : material.companionAds) {
                String url = candidate == null ? null : WbtInitConfig.trimToNull(candidate.staticResourceUrl);
                if (url == null) {
                    continue;
                }
                companion = candidate;
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setOnClickListener(unused -> {
                    if (callback != null) {
                        callback.onCompanionClick(candidate.companionId, touch);
                    }
                });
                imageLoader.loadInto(url, image, false, policy.imageLoadTimeoutMs, null, url.startsWith("https:"), true);
                // When the host manages the content-video companion, the image goes to the host
                // with an impression runnable. companionView stays null, so this view does not add
                // it, and companionReported keeps onShow from reporting it.
                if (callback != null && adType == WbtAdType.CONTENT_VIDEO && callback.shouldUseHostManagedContentVideoCompanion()) {
                    companionReported = true;
                    callback.onContentVideoCompanionViewReady(new WbtContentVideoCompanionView(image, candidate.companionId,
                            () -> callback.onCompanionImpression(candidate.companionId)));
                } else {
                    companionView = image;
                }
                return;
            }
        }

        private View buildTexts(Context context) {
            String title = WbtInitConfig.trimToNull(material.title);
            String description = WbtInitConfig.trimToNull(material.description);
            // Only IMAGE_ONLY_CARD gets no text column; every other style gets at least the
            // footer, even without a title or description.
            if (style == WbtAdStyle.IMAGE_ONLY_CARD) {
                return null;
            }
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            int textColor = spec.fullScreen ? Color.WHITE : Color.BLACK;
            if (spec.fullScreen) {
                column.setPadding(dp(16), dp(12), dp(16), dp(12));
            }
            if (title != null) {
                // Title defaults: 2 lines, 16sp, and bold when the weight is unset (0) or at least
                // 600.
                column.addView(textView(title, policy.titleMaxLines > 0 ? policy.titleMaxLines : 2,
                        policy.titleTextSizeSp > 0 ? policy.titleTextSizeSp : 16f, policy.titleTextWeight >= 600 || policy.titleTextWeight == 0,
                        policy.titleTextColorSet ? policy.titleTextColor : textColor));
            }
            // In a compact layout the description shows only when there is no title.
            if (description != null && (!spec.compact || title == null)) {
                column.addView(textView(description, policy.descriptionMaxLines > 0 ? policy.descriptionMaxLines : 2,
                        policy.descriptionTextSizeSp > 0 ? policy.descriptionTextSizeSp : 13f, policy.descriptionTextWeight >= 600,
                        policy.descriptionTextColorSet ? policy.descriptionTextColor : (spec.fullScreen ? Color.LTGRAY : Color.DKGRAY)));
            }
            LinearLayout footer = new LinearLayout(context);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            String brand = WbtInitConfig.trimToNull(material.brand);
            int minorColor = spec.fullScreen ? Color.LTGRAY : Color.GRAY;
            // The brand, when present, goes before the ad label.
            TextView brandView = textView(brand == null ? "广告" : brand + " · 广告", 1, 11f, false, minorColor);
            footer.addView(brandView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button action = new Button(context);
            String actionText = WbtInitConfig.trimToNull(material.actionText);
            action.setText(actionText == null ? "查看详情" : actionText);
            action.setOnClickListener(unused -> click());
            footer.addView(action);
            column.addView(footer);
            AppAsset app = material.app;
            if (app != null) {
                LinearLayout appRow = new LinearLayout(context);
                StringBuilder info = new StringBuilder();
                // Joins the non-blank app parts with separators; a name X, a blank version and a
                // developer Y give "X · Y".
                for (String part : new String[]{app.appName, app.version, app.developer}) {
                    if (WbtInitConfig.trimToNull(part) != null) {
                        info.append(info.length() > 0 ? " · " : "").append(part.trim());
                    }
                }
                appRow.addView(textView(info.toString(), 1, 11f, false, minorColor),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                addAppLink(appRow, "权限", app.permissionUrl, RenderCallback.APP_INFO_PERMISSION);
                addAppLink(appRow, "隐私", app.privacyUrl, RenderCallback.APP_INFO_PRIVACY);
                column.addView(appRow);
            }
            return column;
        }

        private void addAppLink(LinearLayout row, String label, String url, int type) {
            // A link is added only when its URL is non-blank.
            if (WbtInitConfig.trimToNull(url) == null) {
                return;
            }
            TextView link = textView(label, 1, 11f, false, spec.fullScreen ? LINK_ON_DARK_COLOR : Color.BLUE);
            link.setPadding(dp(6), 0, 0, 0);
            link.setOnClickListener(unused -> {
                if (callback != null) {
                    callback.onAppInfoClick(type);
                }
            });
            row.addView(link);
        }

        private TextView textView(String value, int maxLines, float sizeSp, boolean bold, int color) {
            TextView view = new TextView(getContext());
            view.setText(value);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            view.setTextColor(color);
            if (bold) {
                view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
            }
            return view;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Records the down point in view and screen coordinates, with the view size, before
            // children see the event; the pressed elevation applies only when the policy sets one,
            // and up resets the elevation to 0.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touch.downX = event.getX();
                touch.downY = event.getY();
                touch.absDownX = event.getRawX();
                touch.absDownY = event.getRawY();
                touch.downTimeMs = System.currentTimeMillis();
                touch.slotWidth = getWidth();
                touch.slotHeight = getHeight();
                if (policy.pressedShadowElevationDp >= 0f) {
                    setElevation(dp(policy.pressedShadowElevationDp));
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                touch.upX = event.getX();
                touch.upY = event.getY();
                touch.absUpX = event.getRawX();
                touch.absUpY = event.getRawY();
                touch.upTimeMs = System.currentTimeMillis();
                setElevation(0f);
            }
            // The event is always passed on, so children and the click listener still receive it.
            return super.dispatchTouchEvent(event);
        }

        /**
         * Clicks after onDestroy are dropped.
         */
        private void click() {
            if (!destroyed && callback != null) {
                callback.onClick(touch);
            }
        }

        /**
         * Releases the video and stops the countdown and show timeout before reporting the skip,
         * then swaps the skip control for the close control.
         */
        private void skip() {
            if (destroyed) {
                return;
            }
            if (videoView != null) {
                videoView.release();
            }
            handler.removeCallbacks(countdownTick);
            handler.removeCallbacks(showTimeoutTask);
            if (callback != null) {
                callback.onSkip(touch);
            }
            showCloseControl();
        }

        /** Hides the skip control and shows the close control, at the video's end or after a skip. */
        void showCloseControl() {
            if (skipButton != null) {
                skipButton.setVisibility(View.GONE);
            }
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (policy.lazyImageLoadEnabled) {
                // A negative lazy delay is treated as 0.
                handler.postDelayed(this::requestImages, Math.max(0L, policy.lazyImageLoadDelayMs));
            }
            // The scroll listener is registered only while attached and removed on detach.
            getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            super.onDetachedFromWindow();
        }

        /** Loads every image slot once, counting the results for the image load callbacks. */
        private void requestImages() {
            if (imagesRequested || destroyed) {
                return;
            }
            imagesRequested = true;
            // The total includes the blurred background slot.
            int total = imageSlots.size();
            for (ImageSlot slot : imageSlots) {
                // Each result updates the counts and reports progress. Completion is reported when
                // loaded plus failed reaches the total; with 3 slots, 2 successes and 1 failure,
                // the third result triggers it.
                imageLoader.loadInto(slot.url, slot.view, slot.blurred, policy.imageLoadTimeoutMs, success -> {
                    if (success) {
                        imagesLoaded++;
                        // A single loaded image is enough to mark the media ready and cancel the
                        // show timeout.
                        onMediaReady();
                    } else {
                        imagesFailed++;
                    }
                    if (callback != null) {
                        callback.onImageLoadProgress(total, imagesLoaded, imagesFailed);
                        if (imagesLoaded + imagesFailed == total) {
                            callback.onImageLoadCompleted(total, imagesLoaded, imagesFailed);
                        }
                    }
                }, slot.url.startsWith("https:"), true);
            }
        }

        void onMediaReady() {
            mediaReady = true;
            handler.removeCallbacks(showTimeoutTask);
        }

        private void onScrollChanged() {
            if (videoView == null || !policy.videoPauseOnScrollEnabled || !shown) {
                return;
            }
            Rect rect = new Rect();
            // Counts as visible when at least half the video's height is on screen; a 400 px video
            // with 200 px showing is visible.
            boolean visible = videoView.getGlobalVisibleRect(rect)
                    && rect.height() * 2 >= videoView.getHeight();
            if (visible) {
                // resumePlayback acts only on a paused video, so scrolling never starts a video
                // that has not started.
                videoView.resumePlayback();
            } else {
                videoView.pausePlayback();
            }
        }

        @Override
        public boolean isReadyForExposure() {
            // Ready for exposure until destroyed, whether or not the media has loaded.
            return !destroyed;
        }

        @Override
        public void onShow() {
            if (destroyed || shown) {
                return;
            }
            shown = true;
            requestImages();
            // The timeout is armed only while the media is not ready; onMediaReady removes it when
            // an image or the video arrives first.
            if (!mediaReady && showTimeoutAction != null) {
                handler.postDelayed(showTimeoutTask, showTimeoutMs);
            }
            // The countdown restarts from the full duration, and tickCountdown shows the first
            // value at once.
            if (countdownStartAction != null) {
                countdownLeftMs = countdownMs;
                countdownStartAction.run();
                tickCountdown();
            }
            // Full-screen video always autoplays; otherwise it plays unless the policy sets
            // autoplay and turns it off.
            if (videoView != null && (spec.fullScreen || !policy.videoAutoPlaySet || policy.videoAutoPlayEnabled)) {
                RenderTaskGuard.run(callback, videoView::startPlayback);
            }
            // The companion impression is reported once, and only for a companion this view shows
            // itself.
            if (companionView != null && !companionReported && callback != null) {
                companionReported = true;
                callback.onCompanionImpression(companion.companionId);
            }
        }

        @Override
        public void onPause() {
            // Pausing stops the ticks but keeps countdownLeftMs; the show timeout stays posted.
            handler.removeCallbacks(countdownTick);
            if (videoView != null) {
                videoView.pausePlayback();
            }
        }

        @Override
        public void onResume() {
            if (destroyed || !shown) {
                return;
            }
            // Ticking resumes one second later from the remaining time; a finished countdown is
            // not restarted.
            if (countdownStartAction != null && countdownLeftMs > 0) {
                handler.postDelayed(countdownTick, 1000);
            }
            if (videoView != null) {
                videoView.resumePlayback();
            }
        }

        @Override
        public void onDestroy() {
            destroyed = true;
            // Removes every pending callback (ticks, timeout, lazy image request) before releasing
            // the video.
            handler.removeCallbacksAndMessages(null);
            if (videoView != null) {
                videoView.release();
            }
        }

        @Override
        public void setSplashCountdownDurationMs(int durationMs) {
            // A duration of zero or less falls back to the default. It is read only in onShow, so
            // it must be set before the show.
            countdownMs = durationMs > 0 ? durationMs : SplashCountdownHost.DISPLAY_DURATION_MS;
        }

        @Override
        public void setSplashCountdownStartAction(Runnable startAction) {
            countdownStartAction = startAction;
        }

        @Override
        public void configureSplashShowTimeout(int timeoutMs, Runnable statusAction) {
            // Both values are read at onShow, so they must be configured before it.
            showTimeoutMs = timeoutMs;
            showTimeoutAction = statusAction;
        }

        private void onShowTimeout() {
            // Checks again when the timeout fires, because the media may have become ready since
            // it was posted.
            if (!destroyed && !mediaReady && showTimeoutAction != null) {
                showTimeoutAction.run();
            }
        }

        /** Shows the seconds left on the skip control, once a second until zero. */
        private void tickCountdown() {
            if (destroyed || skipButton == null) {
                return;
            }
            // Rounds up to whole seconds. From 4500 ms it shows 5, 4, 3, 2, 1, then at -500 shows
            // (−500+999)/1000 = 0 and stops; from 5000 it shows 5 down to 0.
            skipButton.setText("跳过 " + (countdownLeftMs + 999) / 1000);
            if (countdownLeftMs <= 0) {
                // At zero the show timeout is dropped as well.
                handler.removeCallbacks(showTimeoutTask);
                return;
            }
            countdownLeftMs -= 1000;
            handler.postDelayed(countdownTick, 1000);
        }
    }

    /**
     * The video of an ad: plays the cached file when a VideoCacheProvider is installed, otherwise
     * the URL, and reports start, quartiles, completion, errors, mute, pause and resume. A reward
     * video reports the reward on completion; full-screen video shows the skip control after its
     * offset (for a reward video the size policy's delay, else the material's) and the close button
     * at the end or after a skip.
     */
    public final class ApiVideoView extends VideoView implements RenderLifecycleController {
        /**
         * Period of the progress checks that drive the quartiles and the skip control.
         */
        public static final int PROGRESS_INTERVAL_MS = 250;

        public final ApiAdView host;
        public ImageView coverView;
        public MediaPlayer player;
        public boolean muted;
        /**
         * The first source set wins, so a late cache callback cannot replace it.
         */
        private boolean sourceSet;
        private boolean prepared;
        /**
         * Remembers a play request made before the video is prepared; the prepared listener acts
         * on it.
         */
        private boolean playRequested;
        private boolean started;
        private boolean paused;
        private boolean completed;
        private boolean released;
        /**
         * How many of the three quartile events have been reported, from 0 to 3.
         */
        private int quartile;
        /**
         * -1 means checkProgress never reveals the skip control.
         */
        private final long skipAfterMs;
        private final Runnable progressTask = this::checkProgress;

        ApiVideoView(Context context, ApiAdView host) {
            super(context);
            this.host = host;
            Boolean initialMuted = host.material.video.initialMuted;
            // The material's initial mute wins; without it, inline video starts muted and
            // full-screen video with sound.
            muted = initialMuted != null ? initialMuted : !host.spec.fullScreen;
            // For a reward video the policy's seconds win when they are not negative (5 gives 5000
            // ms). Otherwise the material's offset is used, then 0 when skipEnabled is TRUE, else
            // -1.
            if (host.adType == WbtAdType.REWARD_VIDEO && host.policy.rewardSkipAfterSeconds >= 0) {
                skipAfterMs = host.policy.rewardSkipAfterSeconds * 1000L;
            } else {
                skipAfterMs = host.material.videoSkipOffsetMs >= 0 ? host.material.videoSkipOffsetMs
                        : (Boolean.TRUE.equals(host.material.skipEnabled) ? 0L : -1L);
            }
            // Keeps the player for volume changes, applies the mute, marks the host's media ready,
            // and starts playback if it was requested before preparation.
            setOnPreparedListener(mp -> {
                player = mp;
                prepared = true;
                applyVolume();
                host.onMediaReady();
                if (playRequested) {
                    startPlayback();
                }
            });
            setOnCompletionListener(mp -> onCompleted());
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            setOnErrorListener((mp, what, extra) -> {
                onFailed();
                return true;
            });
            // The first tap starts playback; later taps count as ad clicks.
            setOnClickListener(unused -> {
                if (!started && !released) {
                    startPlayback();
                } else {
                    host.click();
                }
            });
            loadSource();
        }

        private void loadSource() {
            VideoCacheProvider provider = VideoCacheRegistry.current();
            String url = host.material.video.url.trim();
            if (provider == null) {
                setSource(url, false);
                return;
            }
            // The cache answers through callbacks that are posted back to this view; a cached file
            // plays from its path, and a failed cache plays the URL.
            provider.cacheAsync(getContext(), new VideoCacheProvider.Request(url, 0L,
                    host.material.video.sizeBytes, host.material.video.sha256), new VideoCacheProvider.Callback() {
                @Override
                public void onCached(File file) {
                    post(() -> {
                        if (host.callback != null) {
                            host.callback.onVideoCached();
                        }
                        setSource(file.getAbsolutePath(), true);
                    });
                }

                @Override
                public void onFailed() {
                    post(() -> setSource(url, false));
                }
            });
        }

        private void setSource(String source, boolean file) {
            // After release, late sources are ignored, and only the first source is applied.
            if (released || sourceSet) {
                return;
            }
            sourceSet = true;
            if (file) {
                setVideoPath(source);
            } else {
                setVideoURI(Uri.parse(source));
            }
        }

        /**
         * Every change is applied to the player and reported as mute or unmute.
         */
        void setMuted(boolean value) {
            muted = value;
            applyVolume();
            if (host.callback != null) {
                if (muted) {
                    host.callback.onVideoMute();
                } else {
                    host.callback.onVideoUnmute();
                }
            }
        }

        private void applyVolume() {
            if (player != null) {
                float volume = muted ? 0f : 1f;
                // setVolume can throw IllegalStateException in some player states; the volume is
                // then left as it was.
                try {
                    player.setVolume(volume, volume);
                } catch (IllegalStateException ignored) {
                }
            }
        }

        void startPlayback() {
            playRequested = true;
            // Before preparation this only records the request; after release or completion it
            // does nothing.
            if (!prepared || released || completed) {
                return;
            }
            start();
            // onVideoStart is reported once, when the cover is hidden at the first start.
            if (!started) {
                started = true;
                if (coverView != null) {
                    coverView.setVisibility(View.GONE);
                }
                if (host.callback != null) {
                    host.callback.onVideoStart();
                }
            }
            // Removing before posting keeps a single chain of progress checks when playback is
            // started again.
            removeCallbacks(progressTask);
            postDelayed(progressTask, PROGRESS_INTERVAL_MS);
        }

        void pausePlayback() {
            // Only a started, playing video pauses, so onVideoPause is not reported twice.
            if (started && !paused && !completed && !released) {
                paused = true;
                pause();
                removeCallbacks(progressTask);
                if (host.callback != null) {
                    host.callback.onVideoPause();
                }
            }
        }

        void resumePlayback() {
            if (paused && !released) {
                paused = false;
                start();
                // Resuming restarts the progress checks that pausing removed.
                postDelayed(progressTask, PROGRESS_INTERVAL_MS);
                if (host.callback != null) {
                    host.callback.onVideoResume();
                }
            }
        }

        private void checkProgress() {
            if (released || completed || paused) {
                return;
            }
            int duration = getDuration();
            int position = getCurrentPosition();
            if (duration > 0) {
                // Long arithmetic keeps the product from overflowing. With a duration of 20000 and
                // a position of 10000, 40000 ≥ 20000 reports the first quartile and 40000 ≥ 40000
                // the midpoint; a jump reports every missed quartile in order.
                while (quartile < 3 && position * 4L >= (quartile + 1) * (long) duration) {
                    quartile++;
                    if (host.callback != null) {
                        if (quartile == 1) {
                            host.callback.onVideoFirstQuartile();
                        } else if (quartile == 2) {
                            host.callback.onVideoMidpoint();
                        } else {
                            host.callback.onVideoThirdQuartile();
                        }
                    }
                }
            }
            // The skip control appears at the first check at or past the offset, unless
            // skipEnabled is FALSE; with an offset of 5000 it shows once the position reaches 5 s.
            if (host.skipButton != null && skipAfterMs >= 0 && position >= skipAfterMs
                    && !Boolean.FALSE.equals(host.material.skipEnabled)) {
                host.skipButton.setVisibility(View.VISIBLE);
            }
            // Reposts itself until the video is released, completed or paused.
            postDelayed(progressTask, PROGRESS_INTERVAL_MS);
        }

        private void onCompleted() {
            if (completed || released) {
                return;
            }
            // Completion is reported once; a reward video also reports the reward, and then the
            // close control replaces skip.
            completed = true;
            removeCallbacks(progressTask);
            if (host.callback != null) {
                host.callback.onVideoComplete();
                if (host.adType == WbtAdType.REWARD_VIDEO) {
                    host.callback.onReward();
                }
            }
            host.showCloseControl();
        }

        private void onFailed() {
            removeCallbacks(progressTask);
            // The cover comes back on failure. Splash and interstitial failures have their own
            // callbacks, other full-screen video asks to close, and inline video reports only
            // onVideoError.
            if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
            RenderCallback callback = host.callback;
            if (callback == null) {
                return;
            }
            callback.onVideoError();
            if (host.adType == WbtAdType.SPLASH) {
                callback.onSplashMediaLoadFailed();
            } else if (host.adType == WbtAdType.INTERSTITIAL) {
                callback.onInterstitialMediaLoadFailed();
            } else if (host.spec.fullScreen) {
                callback.onPlaybackFailureClose();
            }
        }

        void release() {
            // Once released, start, pause, resume and late sources are all ignored.
            released = true;
            removeCallbacks(progressTask);
            stopPlayback();
        }

        @Override
        public void onShow() {
            // The lifecycle calls map straight onto the playback methods and keep their guards.
            startPlayback();
        }

        @Override
        public void onPause() {
            pausePlayback();
        }

        @Override
        public void onResume() {
            resumePlayback();
        }

        @Override
        public void onDestroy() {
            release();
        }
    }
}
