/*
 * Checks an ad request against its published SDK V2 placement and, if the request passes, returns
 * a copy of it carrying the policy's choices as string extras. apply runs the gates in a fixed
 * order: enablement, placement lookup, ad format, display style, media selection, test mode,
 * preload, then timeout. It then writes the extras and, for feed types, a feed card style. Media
 * selection goes through fromDisplayStyle for a non-default display style and through
 * selectInventory otherwise. The public readers only decode the extras apply wrote, and each one
 * checks the "__wbt_v2_policy" marker first, so they give non-V2 defaults on any request that did
 * not pass through apply.
 */
package com.telrolin.core.protocol;

import com.telrolin.core.strategy.DisplayStyle;
import com.telrolin.protocol.v2.WbtSdkV2Android;
import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtInitConfig;
import com.telrolin.sdk.WbtRenderMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Applies the SDK V2 placement media policy to ad requests.
 */
public final class SdkV2PlacementPolicy {

    /**
     * Returns one of three Decision shapes: a pass-through that holds only the original request, a
     * success that holds the rewritten request and the placement, or a failure that holds only an
     * error. The gates run in order and the first one to fail sets the error code, so moving a
     * check changes which error a caller sees.
     */
    public static Decision apply(WbtAdRequest request,
                                 WbtInitConfig config,
                                 SdkV2Session session,
                                 boolean preloadRequest,
                                 long nowMs) {
        // A pass-through has no error, so isSuccessful is true even when request is null; only its
        // null placement tells it apart from a real V2 success.
        if (request == null || config == null || !config.sdkV2Enabled) {
            return new Decision(request, null, null);
        }
        // The lookup gets both the id and nowMs; a null result is reported as an invalid placement
        // id.
        WbtSdkV2Android.PlacementConfig placement =
                SdkV2ConfigStore.placement(request.placementId, nowMs);
        if (placement == null) {
            return Decision.failure(new WbtError(
                    WbtErrorCode.PLACEMENT_ID_INVALID,
                    "SDK V2 placement is not published",
                    null,
                    request.placementId,
                    null,
                    null));
        }
        // An unspecified mapped format is rejected on its own, so an ad type with no V2 mapping
        // fails even if the placement's format is also unspecified.
        WbtSdkV2Android.AdFormat expectedFormat = SdkV2RequestMapper.adFormat(request.adType);
        if (expectedFormat == WbtSdkV2Android.AdFormat.AD_FORMAT_UNSPECIFIED
                || expectedFormat != placement.getAdFormat()) {
            return Decision.failure(new WbtError(
                    WbtErrorCode.AD_TYPE_NOT_SUPPORTED,
                    "SDK V2 placement ad type mismatch",
                    null,
                    request.placementId,
                    null,
                    null));
        }

        DisplayStyle displayStyle;
        // The placement's display style is parsed only when DisplayStyle.controls accepts the
        // request; otherwise DEFAULT is used. A bad style string surfaces as
        // STRATEGY_PARSE_FAILED, and unlike the other failures this error has no placement id.
        try {
            displayStyle = DisplayStyle.controls(request)
                    ? DisplayStyle.parse(placement.getDisplayStyle())
                    : DisplayStyle.DEFAULT;
        } catch (IllegalArgumentException e) {
            return Decision.failure(new WbtError(
                    WbtErrorCode.STRATEGY_PARSE_FAILED,
                    "invalid SDK V2 display style"));
        }

        // Any non-default display style skips inventory selection and forces a static-image
        // selection; a null from either path means the placement's media, templates and render
        // modes share nothing with the request.
        Selection selection = displayStyle != DisplayStyle.DEFAULT
                ? fromDisplayStyle(request, placement, displayStyle)
                : selectInventory(request, placement);
        if (selection == null) {
            return Decision.failure(new WbtError(
                    WbtErrorCode.AD_TYPE_NOT_SUPPORTED,
                    "SDK V2 placement media policy has no supported intersection",
                    null,
                    request.placementId,
                    null,
                    null));
        }

        // Test mode needs all three: a session, a bootstrap policy that allows test mode, and a
        // placement that allows test ads.
        if (config.sdkV2TestMode
                && (session == null || !session.bootstrapPolicy.testModeAllowed
                || !placement.getTestAdsAllowed())) {
            return Decision.failure(new WbtError(
                    WbtErrorCode.INIT_FAILED,
                    "SDK V2 placement does not allow test ads",
                    null,
                    request.placementId,
                    null,
                    null));
        }
        // Preload is refused unless the placement allows preload and caching and has a positive
        // TTL, so a preloaded request always carries a cache TTL above zero.
        if (preloadRequest
                && (!placement.getPreloadAllowed() || !placement.getCacheAllowed()
                || placement.getCacheTtlSeconds() <= 0)) {
            return Decision.failure(new WbtError(
                    WbtErrorCode.STRATEGY_EMPTY,
                    "SDK V2 placement preload is disabled",
                    null,
                    request.placementId,
                    null,
                    null));
        }

        // The effective cap is the placement timeout, or the session bootstrap timeout when the
        // placement value is not positive, and the request timeout is then lowered to it. Example:
        // request 5000, placement 0, bootstrap 3000 gives 3000; request 0 with a cap of 3000 gives
        // 3000.
        int timeoutMs = request.timeoutMs;
        int configuredTimeoutMs = placement.getRequestTimeoutMs();
        if (configuredTimeoutMs <= 0 && session != null && session.bootstrapPolicy != null) {
            configuredTimeoutMs = session.bootstrapPolicy.requestTimeoutMs;
        }
        if (configuredTimeoutMs > 0) {
            timeoutMs = timeoutMs > 0 ? Math.min(timeoutMs, configuredTimeoutMs)
                    : configuredTimeoutMs;
        }
        // A negative TTL is clamped to zero before seconds become milliseconds, so 30 becomes
        // 30000 and -5 becomes 0.
        long cacheTtlMs = Math.max(0L, placement.getCacheTtlSeconds()) * 1000L;
        WbtAdRequest.Builder builder = new WbtAdRequest.Builder(request);
        // A non-positive result is not written, so the builder keeps whatever timeout the original
        // request had.
        if (timeoutMs > 0) {
            builder.timeoutMs = timeoutMs;
        }
        // These string extras are the only channel to the reader methods below: the marker "1"
        // turns them on, and the cache, template, render mode and MIME entries are parsed back
        // later. MIME types are joined with commas, which is why normalizeMimeType rejects any
        // value that itself holds a comma.
        builder = builder.extra("__wbt_v2_policy", "1")
                .extra("__wbt_v2_cache_allowed",
                        Boolean.toString(placement.getCacheAllowed()))
                .extra("__wbt_v2_cache_ttl_ms", Long.toString(cacheTtlMs))
                .extra("__wbt_v2_one_time_display",
                        Boolean.toString(placement.getOneTimeDisplay()))
                .extra("__wbt_v2_selected_template",
                        selection.templateStyle.name())
                .extra("__wbt_v2_selected_render_mode",
                        selection.renderMode.name())
                .extra("__wbt_v2_selected_mime_types",
                        selection.mimeTypes == null || selection.mimeTypes.isEmpty()
                                ? "" : String.join(",", selection.mimeTypes))
                .extra("__wbt_v2_display_style", displayStyle.name());
        // Only FEED and FEED_LIST get a card style. Video wins first, then image count: 2 gives
        // double, 4 gives grid, any other count of three or more gives three-image. Counts of 0 or
        // 1 fall through to the template.
        WbtAdType adType = request.adType;
        WbtAdStyle mappedStyle = null;
        if (adType == WbtAdType.FEED || adType == WbtAdType.FEED_LIST) {
            if (selection.video) {
                mappedStyle = WbtAdStyle.VIDEO_FEED_CARD;
            } else if (selection.imageCount == 2) {
                mappedStyle = WbtAdStyle.DOUBLE_IMAGE_CARD;
            } else if (selection.imageCount == 4) {
                mappedStyle = WbtAdStyle.GRID_IMAGE_CARD;
            } else if (selection.imageCount >= 3) {
                mappedStyle = WbtAdStyle.THREE_IMAGE_CARD;
            } else if (selection.templateStyle != null) {
                switch (selection.templateStyle) {
                    case TEMPLATE_STYLE_THREE_IMAGE:
                        mappedStyle = WbtAdStyle.THREE_IMAGE_CARD;
                        break;
                    case TEMPLATE_STYLE_VIDEO:
                    case TEMPLATE_STYLE_VIDEO_TOP_TEXT_BOTTOM:
                        mappedStyle = WbtAdStyle.VIDEO_FEED_CARD;
                        break;
                    case TEMPLATE_STYLE_TEXT_LEFT_IMAGE_RIGHT:
                        mappedStyle = WbtAdStyle.TEXT_LEFT_IMAGE_RIGHT_CARD;
                        break;
                    case TEMPLATE_STYLE_IMAGE_LEFT_TEXT_RIGHT:
                    case TEMPLATE_STYLE_SMALL_IMAGE:
                        mappedStyle = WbtAdStyle.IMAGE_LEFT_TEXT_RIGHT_CARD;
                        break;
                    case TEMPLATE_STYLE_SINGLE_IMAGE:
                    case TEMPLATE_STYLE_LARGE_IMAGE:
                    case TEMPLATE_STYLE_IMAGE_TOP_TEXT_BOTTOM:
                        mappedStyle = WbtAdStyle.SINGLE_IMAGE_CARD;
                        break;
                    default:
                        break;
                }
            }
        }
        // A host-chosen feed style is kept when DisplayStyle.preservesHostStyle says so; otherwise
        // the mapped style overwrites it.
        if (mappedStyle != null
                && !DisplayStyle.preservesHostStyle(request.extras.get(
                "render_feed_style"))) {
            builder.extra("render_feed_style", mappedStyle.name());
        }
        // The count is written only when it is positive; requestedImageCount reads it as a
        // fallback after the host's own count extras.
        if (selection.imageCount > 0) {
            builder.extra("__wbt_v2_image_count",
                    Integer.toString(selection.imageCount));
        }
        return new Decision(new WbtAdRequest(builder), placement, null);
    }

    /**
     * Gives null, not DEFAULT, for a request without the V2 marker, so callers must handle both
     * values.
     */
    public static DisplayStyle requestedDisplayStyle(WbtAdRequest request) {
        return isV2Policy(request)
                ? DisplayStyle.parse(request.extras.get("__wbt_v2_display_style"))
                : null;
    }

    /**
     * A missing template extra makes valueOf get a null name, which throws; the catch turns that,
     * and any unknown name, into UNSPECIFIED.
     */
    public static WbtSdkV2Android.TemplateStyle requestedTemplateStyle(WbtAdRequest request) {
        if (!isV2Policy(request) || request.extras == null) {
            return WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_UNSPECIFIED;
        }
        try {
            return WbtSdkV2Android.TemplateStyle.valueOf(
                    request.extras.get("__wbt_v2_selected_template"));
        } catch (Throwable ignored) {
            return WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_UNSPECIFIED;
        }
    }

    /**
     * Same decoding as the template reader: a missing or unknown render mode name becomes
     * UNSPECIFIED.
     */
    public static WbtSdkV2Android.RenderMode requestedRenderMode(WbtAdRequest request) {
        if (!isV2Policy(request) || request.extras == null) {
            return WbtSdkV2Android.RenderMode.RENDER_MODE_UNSPECIFIED;
        }
        try {
            return WbtSdkV2Android.RenderMode.valueOf(
                    request.extras.get("__wbt_v2_selected_render_mode"));
        } catch (Throwable ignored) {
            return WbtSdkV2Android.RenderMode.RENDER_MODE_UNSPECIFIED;
        }
    }

    /**
     * Splits the comma-joined list back, then normalizes and de-duplicates it in first-seen order.
     * Example: " IMAGE/PNG,image/png, " gives ["image/png"], because the blank piece trims to
     * empty and is dropped.
     */
    public static List<String> requestedMimeTypes(WbtAdRequest request) {
        if (!isV2Policy(request) || request.extras == null) {
            return Collections.emptyList();
        }
        String raw = request.extras.get("__wbt_v2_selected_mime_types");
        if (raw == null || raw.length() == 0) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<>();
        for (String value : raw.split(",")) {
            String normalized = normalizeMimeType(value);
            if (normalized != null && !values.contains(normalized)) {
                values.add(normalized);
            }
        }
        return values.isEmpty()
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(values);
    }

    /**
     * Chooses the first configured template style in preference order for the ad type,
     * media kind and image count.
     */
    public static WbtSdkV2Android.TemplateStyle selectTemplateStyle(
            WbtAdType adType,
            List<WbtSdkV2Android.TemplateStyle> configuredStyles,
            boolean video,
            int imageCount) {
        // Null means no match, and every caller treats it as a failed selection.
        if (configuredStyles == null || configuredStyles.isEmpty()) {
            return null;
        }
        // Two images, or four and more, accept only the custom template; a placement without
        // CUSTOM yields null here even if it lists other image styles.
        if (!video && (imageCount == 2 || imageCount >= 4)) {
            return firstContained(configuredStyles,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_CUSTOM);
        }
        // Reached only with exactly three images, since four and up were handled above.
        if (!video && imageCount >= 3) {
            return firstContained(configuredStyles,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_THREE_IMAGE);
        }
        // Full-screen ad types try the full-screen video template first; all other types try the
        // plain video template first and the full-screen one last.
        if (video) {
            if (adType == WbtAdType.SPLASH
                    || adType == WbtAdType.REWARD_VIDEO
                    || adType == WbtAdType.FULLSCREEN_VIDEO) {
                return firstContained(configuredStyles,
                        WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_FULLSCREEN_VIDEO,
                        WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_VIDEO,
                        WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_VIDEO_TOP_TEXT_BOTTOM);
            }
            return firstContained(configuredStyles,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_VIDEO,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_VIDEO_TOP_TEXT_BOTTOM,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_FULLSCREEN_VIDEO);
        }
        if (adType == WbtAdType.SPLASH) {
            return firstContained(configuredStyles,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_FULLSCREEN_IMAGE,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_FULLSCREEN,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_SINGLE_IMAGE);
        }
        if (adType == WbtAdType.BANNER) {
            return firstContained(configuredStyles,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_ADAPTIVE_BANNER,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_SINGLE_IMAGE,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_LARGE_IMAGE,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_SMALL_IMAGE);
        }
        // Covers the remaining image types with zero or one image. THREE_IMAGE and CUSTOM are not
        // in this list, so a placement listing only those gets null; fromDisplayStyle and
        // selectInventory each handle that case in their own way.
        return firstContained(configuredStyles,
                WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_LARGE_IMAGE,
                WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_SINGLE_IMAGE,
                WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_SMALL_IMAGE,
                WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_IMAGE_LEFT_TEXT_RIGHT,
                WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_TEXT_LEFT_IMAGE_RIGHT,
                WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_IMAGE_TOP_TEXT_BOTTOM,
                WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_FULLSCREEN_IMAGE,
                WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_HALF_SCREEN_CARD);
    }

    /**
     * The order of preferredValues decides, not the order in values. Example: values [B, A] with
     * preferences (A, B) gives A. Null preferences are skipped, and a null list or no match gives
     * null.
     */
    @SafeVarargs
    public static <T> T firstContained(List<T> values, T... preferredValues) {
        if (values == null) {
            return null;
        }
        for (T preferredValue : preferredValues) {
            if (preferredValue != null && values.contains(preferredValue)) {
                return preferredValue;
            }
        }
        return null;
    }

    private static Selection fromDisplayStyle(WbtAdRequest request,
                                              WbtSdkV2Android.PlacementConfig placement,
                                              DisplayStyle style) {
        // A display-style selection is always static images, so a host asking for direct video or
        // VAST cannot be served.
        if (request.renderMode == WbtRenderMode.DIRECT_VIDEO
                || request.renderMode == WbtRenderMode.VAST) {
            return null;
        }
        // Asks for a single-image template first, then accepts three-image or custom, so a
        // placement that only lists those is still usable.
        WbtSdkV2Android.TemplateStyle template = selectTemplateStyle(
                request.adType, placement.getTemplateStylesList(), false, 1);
        if (template == null) {
            template = firstContained(placement.getTemplateStylesList(),
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_THREE_IMAGE,
                    WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_CUSTOM);
        }
        WbtSdkV2Android.RenderMode renderMode;
        // A host that asks for SDK templates needs exactly that mode; any other host mode takes
        // the first available of SDK template, direct image and native assets.
        if (request.renderMode == WbtRenderMode.SDK_TEMPLATE) {
            renderMode = firstContained(placement.getRenderModesList(),
                    WbtSdkV2Android.RenderMode.RENDER_MODE_SDK_TEMPLATE);
        } else {
            renderMode = firstContained(placement.getRenderModesList(),
                    WbtSdkV2Android.RenderMode.RENDER_MODE_SDK_TEMPLATE,
                    WbtSdkV2Android.RenderMode.RENDER_MODE_DIRECT_IMAGE,
                    WbtSdkV2Android.RenderMode.RENDER_MODE_NATIVE_ASSETS);
        }
        // Only JPEG, PNG and WebP survive, normalized and de-duplicated; any video or HTML type in
        // the placement is dropped.
        List<String> mimeTypes = new ArrayList<>();
        for (String mimeType : placement.getMimeTypesList()) {
            String normalized = normalizeMimeType(mimeType);
            if (("image/jpeg".equals(normalized)
                    || "image/png".equals(normalized)
                    || "image/webp".equals(normalized))
                    && !mimeTypes.contains(normalized)) {
                mimeTypes.add(normalized);
            }
        }
        // Any empty part makes the whole selection null, which apply reports as no supported
        // intersection.
        if (template == null || renderMode == null || mimeTypes.isEmpty()) {
            return null;
        }
        return new Selection(template, renderMode, mimeTypes, style.imageCount, false);
    }

    private static Selection selectInventory(WbtAdRequest request,
                                             WbtSdkV2Android.PlacementConfig placement) {
        // The placement's MIME list, filtered to what this ad type can take; HLS playlist types
        // count as video below.
        List<String> centralMimeTypes = acceptedMimeTypes(request.adType, placement.getMimeTypesList());
        boolean image = containsPrefix(centralMimeTypes, "image/");
        boolean video = containsPrefix(centralMimeTypes, "video/")
                || centralMimeTypes.contains("application/vnd.apple.mpegurl")
                || centralMimeTypes.contains("application/x-mpegurl");
        // The host's count is 1 to 4 when it is valid, else 0; a positive count forces an image
        // selection.
        int imageCount = parseImageCount(apiImageCountValue(request));
        boolean hostRequestsVideo = request.renderMode == WbtRenderMode.DIRECT_VIDEO
                || request.renderMode == WbtRenderMode.VAST;
        // A host that asks for images and a video render mode at the same time cannot be served.
        if (imageCount > 0 && hostRequestsVideo) {
            return null;
        }
        // Null means the kind cannot be decided. An explicit count gives images; a host video mode
        // or a video ad type gives video. When only images or only video are accepted, that kind
        // wins. When both are accepted, DRAW takes video and every other type takes images. When
        // neither is accepted, the value stays null.
        Boolean videoSelection = null;
        if (imageCount > 0) {
            videoSelection = false;
        } else if (hostRequestsVideo
                || request.adType == WbtAdType.REWARD_VIDEO
                || request.adType == WbtAdType.FULLSCREEN_VIDEO
                || request.adType == WbtAdType.CONTENT_VIDEO) {
            videoSelection = true;
        } else if (!video || image) {
            if (image && !video) {
                videoSelection = false;
            } else if (image && video) {
                videoSelection = request.adType == WbtAdType.DRAW
                        ? Boolean.TRUE : Boolean.FALSE;
            }
        } else {
            videoSelection = true;
        }
        // The chosen kind must also be present in the accepted MIME types; for example,
        // REWARD_VIDEO with only image/jpeg fails here.
        if (videoSelection == null
                || (videoSelection && !video) || (!videoSelection && !image)) {
            return null;
        }
        int effectiveImageCount = videoSelection ? 0 : imageCount;
        if (!videoSelection && effectiveImageCount == 0) {
            // Without a single-image style, a three-image template implies three images.
            List<WbtSdkV2Android.TemplateStyle> templateStyles = placement.getTemplateStylesList();
            // Example: templates [THREE_IMAGE, CUSTOM] have no single-image style, so the count
            // becomes 3 and THREE_IMAGE is picked. With a count of 0, the single-image preference
            // list would find nothing in that list.
            if (templateStyles != null && !templateStyles.isEmpty()) {
                boolean hasSingleImageStyle = false;
                for (WbtSdkV2Android.TemplateStyle templateStyle : templateStyles) {
                    if (templateImageCount(templateStyle) == 1 || templateStyle
                            == WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_ADAPTIVE_BANNER) {
                        hasSingleImageStyle = true;
                        break;
                    }
                }
                if (!hasSingleImageStyle && templateStyles.contains(
                        WbtSdkV2Android.TemplateStyle.TEMPLATE_STYLE_THREE_IMAGE)) {
                    effectiveImageCount = 3;
                }
            }
        }
        WbtSdkV2Android.TemplateStyle template = selectTemplateStyle(
                request.adType, placement.getTemplateStylesList(), videoSelection,
                effectiveImageCount);
        if (template == null) {
            return null;
        }
        // When the count is still unknown, it is taken from the chosen template: single-image
        // layouts give 1, three-image gives 3, and banner, full-screen and custom give 0.
        if (!videoSelection && effectiveImageCount == 0) {
            switch (template) {
                case TEMPLATE_STYLE_SINGLE_IMAGE:
                case TEMPLATE_STYLE_LARGE_IMAGE:
                case TEMPLATE_STYLE_IMAGE_LEFT_TEXT_RIGHT:
                case TEMPLATE_STYLE_TEXT_LEFT_IMAGE_RIGHT:
                case TEMPLATE_STYLE_SMALL_IMAGE:
                case TEMPLATE_STYLE_IMAGE_TOP_TEXT_BOTTOM:
                    effectiveImageCount = 1;
                    break;
                case TEMPLATE_STYLE_THREE_IMAGE:
                    effectiveImageCount = 3;
                    break;
                default:
                    effectiveImageCount = 0;
                    break;
            }
        }
        // A host's explicit mode must be configured exactly. Direct video and VAST are considered
        // only for a video selection. Without a host mode, video prefers direct video, except
        // CONTENT_VIDEO, which prefers VAST; images prefer the SDK template.
        WbtRenderMode hostMode = request.renderMode;
        List<WbtSdkV2Android.RenderMode> configuredRenderModes =
                placement.getRenderModesList();
        WbtSdkV2Android.RenderMode renderMode = null;
        // A placement with no render modes always fails the selection.
        if (configuredRenderModes != null && !configuredRenderModes.isEmpty()) {
            if (hostMode == WbtRenderMode.DIRECT_VIDEO) {
                if (videoSelection) {
                    renderMode = firstContained(configuredRenderModes,
                            WbtSdkV2Android.RenderMode.RENDER_MODE_DIRECT_VIDEO);
                }
            } else if (hostMode == WbtRenderMode.VAST) {
                if (videoSelection) {
                    renderMode = firstContained(configuredRenderModes,
                            WbtSdkV2Android.RenderMode.RENDER_MODE_VAST);
                }
            } else if (hostMode == WbtRenderMode.APP_NATIVE) {
                renderMode = firstContained(configuredRenderModes,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_APP_NATIVE);
            } else if (hostMode == WbtRenderMode.SDK_TEMPLATE) {
                renderMode = firstContained(configuredRenderModes,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_SDK_TEMPLATE);
            } else if (videoSelection) {
                renderMode = request.adType == WbtAdType.CONTENT_VIDEO
                        ? firstContained(configuredRenderModes,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_VAST,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_DIRECT_VIDEO,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_SDK_TEMPLATE)
                        : firstContained(configuredRenderModes,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_DIRECT_VIDEO,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_SDK_TEMPLATE,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_VAST);
            } else {
                renderMode = firstContained(configuredRenderModes,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_SDK_TEMPLATE,
                        WbtSdkV2Android.RenderMode.RENDER_MODE_DIRECT_IMAGE);
            }
        }
        if (renderMode == null) {
            return null;
        }
        // The list is left unfiltered only when both images and video are accepted and nothing
        // forced the kind. Example: FEED with [image/jpeg, video/mp4] picks images yet forwards
        // both types.
        if ((imageCount > 0 || hostRequestsVideo)
                || (!hostRequestsVideo && (request.adType == WbtAdType.REWARD_VIDEO
                || request.adType == WbtAdType.FULLSCREEN_VIDEO
                || request.adType == WbtAdType.CONTENT_VIDEO || image != video))) {
            List<String> narrowed = new ArrayList<>();
            // Video keeps video types and HLS playlists; images keep image types and text/html. An
            // empty result rejects the selection at the return.
            for (String mimeType : centralMimeTypes) {
                if (videoSelection) {
                    if (mimeType != null && (mimeType.startsWith("video/")
                            || "application/vnd.apple.mpegurl".equals(mimeType)
                            || "application/x-mpegurl".equals(mimeType))) {
                        narrowed.add(mimeType);
                    }
                } else if (mimeType.startsWith("image/")
                        || "text/html".equals(mimeType)) {
                    narrowed.add(mimeType);
                }
            }
            centralMimeTypes = narrowed;
        }
        return centralMimeTypes.isEmpty() ? null
                : new Selection(template, renderMode, centralMimeTypes,
                effectiveImageCount, videoSelection);
    }

    /**
     * Used only to find single-image styles: 1 for single-image layouts, 3 for three-image, 0 for
     * video, and -1 for null and every other style.
     */
    private static int templateImageCount(WbtSdkV2Android.TemplateStyle templateStyle) {
        if (templateStyle == null) {
            return -1;
        }
        switch (templateStyle) {
            case TEMPLATE_STYLE_SINGLE_IMAGE:
            case TEMPLATE_STYLE_LARGE_IMAGE:
            case TEMPLATE_STYLE_IMAGE_TOP_TEXT_BOTTOM:
            case TEMPLATE_STYLE_SMALL_IMAGE:
            case TEMPLATE_STYLE_IMAGE_LEFT_TEXT_RIGHT:
            case TEMPLATE_STYLE_TEXT_LEFT_IMAGE_RIGHT:
                return 1;
            case TEMPLATE_STYLE_THREE_IMAGE:
                return 3;
            case TEMPLATE_STYLE_VIDEO:
            case TEMPLATE_STYLE_VIDEO_TOP_TEXT_BOTTOM:
            case TEMPLATE_STYLE_FULLSCREEN_VIDEO:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Only banner, feed, feed list and interstitial requests have an image count. Precedence runs:
     * a non-default V2 display style, then the host's count extra, then the policy count extra,
     * then the feed style name. Example: with only render_feed_style GRID_IMAGE_CARD set, the
     * result is 4.
     */
    public static int requestedImageCount(WbtAdRequest request) {
        if (request == null || (request.adType != WbtAdType.BANNER
                && request.adType != WbtAdType.FEED
                && request.adType != WbtAdType.FEED_LIST
                && request.adType != WbtAdType.INTERSTITIAL)) {
            return 0;
        }
        if (isV2Policy(request) && DisplayStyle.controls(request)) {
            DisplayStyle v2Style = DisplayStyle.parse(
                    request.extras.get("__wbt_v2_display_style"));
            if (v2Style != DisplayStyle.DEFAULT) {
                return v2Style.imageCount;
            }
        }
        int parsed = parseImageCount(apiImageCountValue(request));
        if (parsed > 0) {
            return parsed;
        }
        // Reads the count apply writes when its selection has a positive image count.
        int policy = parseImageCount(request.extras == null
                ? null : request.extras.get("__wbt_v2_image_count"));
        if (policy > 0) {
            return policy;
        }
        // Reverses the card mapping in apply; VIDEO_FEED_CARD and unknown names give 0.
        String style = request.extras == null ? null : request.extras.get(
                "render_feed_style");
        if (style == null) {
            return 0;
        }
        if (WbtAdStyle.DOUBLE_IMAGE_CARD.name().equals(style)) {
            return 2;
        }
        if (WbtAdStyle.GRID_IMAGE_CARD.name().equals(style)) {
            return 4;
        }
        if (WbtAdStyle.THREE_IMAGE_CARD.name().equals(style)) {
            return 3;
        }
        return (WbtAdStyle.SINGLE_IMAGE_CARD.name().equals(style)
                || WbtAdStyle.IMAGE_LEFT_TEXT_RIGHT_CARD.name().equals(style)
                || WbtAdStyle.TEXT_LEFT_IMAGE_RIGHT_CARD.name().equals(style))
                ? 1 : 0;
    }

    // The first of the host's image count extras that is present, parsed or not.
    private static String apiImageCountValue(WbtAdRequest request) {
        // "api_image_count" is checked first. Example: if it holds "abc" and the other key holds
        // "2", "abc" is returned and parses to 0.
        if (request.extras != null) {
            for (String key : new String[]{"api_image_count", "api_imp_iamount"}) {
                String value = request.extras.get(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Null, non-numeric and out-of-range values all give 0. Example: "5" gives 0, and " 3" also
     * gives 0 because parseInt does not trim.
     */
    private static int parseImageCount(String raw) {
        try {
            int count = Integer.parseInt(raw);
            return count >= 1 && count <= 4 ? count : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Locale.US keeps lowercasing independent of the device's default locale.
     */
    private static String normalizeMimeType(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.US);
        if (normalized.length() == 0 || normalized.indexOf(',') >= 0) {
            return null;
        }
        return normalized;
    }

    /**
     * JPEG is accepted for every ad type, video and HLS only for the listed types, and text/html
     * only for BANNER. Example: BANNER with [image/png, text/html, video/mp4] gives [text/html,
     * video/mp4].
     */
    private static List<String> acceptedMimeTypes(WbtAdType adType,
                                                  List<String> protocolMimeTypes) {
        if (protocolMimeTypes == null || protocolMimeTypes.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> accepted = new ArrayList<>();
        for (String value : protocolMimeTypes) {
            String mimeType = normalizeMimeType(value);
            boolean ok = "image/jpeg".equals(mimeType)
                    || (mimeType != null
                    && (mimeType.startsWith("video/")
                    || "application/vnd.apple.mpegurl".equals(mimeType)
                    || "application/x-mpegurl".equals(mimeType))
                    && (adType == WbtAdType.REWARD_VIDEO
                    || adType == WbtAdType.FULLSCREEN_VIDEO
                    || adType == WbtAdType.CONTENT_VIDEO
                    || adType == WbtAdType.SPLASH || adType == WbtAdType.BANNER
                    || adType == WbtAdType.FEED || adType == WbtAdType.FEED_LIST
                    || adType == WbtAdType.INTERSTITIAL || adType == WbtAdType.DRAW))
                    || ("text/html".equals(mimeType)
                    && adType == WbtAdType.BANNER);
            if (ok && !accepted.contains(mimeType)) {
                accepted.add(mimeType);
            }
        }
        return accepted;
    }

    private static boolean containsPrefix(List<String> mimeTypes, String prefix) {
        for (String mimeType : mimeTypes) {
            if (mimeType != null && mimeType.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The marker is written only by apply, and every reader below gives its non-V2 default when
     * the marker is absent.
     */
    public static boolean isV2Policy(WbtAdRequest request) {
        return request != null && request.extras != null
                && "1".equals(request.extras.get("__wbt_v2_policy"));
    }

    /**
     * Outside the V2 policy caching is allowed. Inside it, cache_allowed must read true and
     * one-time display must not; a missing cache extra counts as false.
     */
    public static boolean allowsMaterialCache(WbtAdRequest request) {
        if (!isV2Policy(request)) {
            return true;
        }
        return readBooleanExtra(request, "__wbt_v2_cache_allowed")
                && !readBooleanExtra(request, "__wbt_v2_one_time_display");
    }

    /**
     * Unlike allowsMaterialCache, the one-time display flag is not checked here.
     */
    public static boolean allowsPreloadedReuse(WbtAdRequest request) {
        // Reuse is denied only when the V2 policy disallows caching.
        return !isV2Policy(request) || readBooleanExtra(request,
                "__wbt_v2_cache_allowed");
    }

    /**
     * -1 marks a non-V2 request. A missing or unparsable TTL gives 0, and a negative one is
     * clamped to 0.
     */
    public static long cacheTtlMs(WbtAdRequest request) {
        if (!isV2Policy(request) || request.extras == null) {
            return -1L;
        }
        try {
            return Math.max(0L, Long.parseLong(request.extras.get(
                    "__wbt_v2_cache_ttl_ms")));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Example: request 4000, configured 0, fallback 6000 gives 4000; configured 2000 gives 2000. A
     * non-V2 request, or one without a positive timeout, gets the configured value back unchanged.
     */
    public static int capRequestTimeout(WbtAdRequest request, int configuredTimeoutMs,
                                        int fallbackTimeoutMs) {
        if (!isV2Policy(request) || request.timeoutMs <= 0) {
            return configuredTimeoutMs;
        }
        int configured = configuredTimeoutMs > 0 ? configuredTimeoutMs : fallbackTimeoutMs;
        return configured > 0 ? Math.min(configured, request.timeoutMs) : request.timeoutMs;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case; "1" or "yes" read as false.
     */
    public static boolean readBooleanExtra(WbtAdRequest request, String key) {
        if (request == null || request.extras == null) {
            return false;
        }
        String value = request.extras.get(key);
        return value != null && Boolean.parseBoolean(value);
    }

    /**
     * The placement is set only on a V2 success, and error is set only on a failure; isSuccessful
     * looks only at the error.
     */
    public static final class Decision {
        public final WbtAdRequest request;
        public final WbtSdkV2Android.PlacementConfig placement;
        public final WbtError error;

        public Decision(WbtAdRequest request,
                        WbtSdkV2Android.PlacementConfig placement,
                        WbtError error) {
            this.request = request;
            this.placement = placement;
            this.error = error;
        }

        public static Decision failure(WbtError error) {
            return new Decision(null, null, error);
        }

        public final boolean isSuccessful() {
            return error == null;
        }
    }

    /**
     * Both selectors return either null or an instance with a non-empty MIME list. imageCount is 0
     * for video and may be 0 for templates with no fixed image count.
     */
    public static final class Selection {
        public final WbtSdkV2Android.TemplateStyle templateStyle;
        public final WbtSdkV2Android.RenderMode renderMode;
        public final List<String> mimeTypes;
        public final int imageCount;
        public final boolean video;

        public Selection(WbtSdkV2Android.TemplateStyle templateStyle,
                         WbtSdkV2Android.RenderMode renderMode,
                         List<String> mimeTypes,
                         int imageCount,
                         boolean video) {
            this.templateStyle = templateStyle;
            this.renderMode = renderMode;
            this.mimeTypes = mimeTypes;
            this.imageCount = imageCount;
            this.video = video;
        }
    }
}
