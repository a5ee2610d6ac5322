/*
 * Holds the materials of one loaded ad: text, a label, images, an optional video and optional app
 * details. The outer constructor trims its text through sanitizeText, falls back to
 * DEFAULT_AD_LABEL when no label is given, and filters the image list. Image, Video and AppInfo
 * apply the same trimming to their own strings through normalizeText and clamp their numbers.
 * Video and AppInfo objects are stored as passed, so either may be null.
 */
package com.telrolin.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Snapshot of one loaded advertisement's materials.
 */
public final class WbtNativeAdData {
    /**
     * Used whenever the given label is null, blank or "null", so adLabel is never null.
     */
    public static final String DEFAULT_AD_LABEL = "\u5e7f\u544a";

    public final String materialId;
    public final String title;
    public final String description;
    public final String advertiserName;
    public final String callToAction;
    public final String adLabel;
    public final List<Image> images;
    public final Video video;
    public final AppInfo appInfo;

    /**
     * Text fields end up null or trimmed non-blank, with no length limit.
     */
    public WbtNativeAdData(
            String materialId,
            String title,
            String description,
            String advertiserName,
            String callToAction,
            String adLabel,
            List<Image> images,
            Video video,
            AppInfo appInfo
    ) {
        this.materialId = sanitizeText(materialId);
        this.title = sanitizeText(title);
        this.description = sanitizeText(description);
        this.advertiserName = sanitizeText(advertiserName);
        this.callToAction = sanitizeText(callToAction);
        String sanitizedLabel = sanitizeText(adLabel);
        // Guarantees a label: passing "  " or "NULL" yields DEFAULT_AD_LABEL.
        this.adLabel = sanitizedLabel == null ? DEFAULT_AD_LABEL : sanitizedLabel;
        this.images = sanitizeImages(images);
        // Stored without copying or checks; a null video or app info is allowed and stays null.
        this.video = video;
        this.appInfo = appInfo;
    }

    /**
     * Keeps only non-null images whose url survived normalization, in source order and with no
     * count cap, and returns an unmodifiable copy; for example [null, Image(" ", ...),
     * Image("a.png", ...)] yields a one-element list.
     */
    public static List<Image> sanitizeImages(List<Image> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        List<Image> copy = new ArrayList<Image>();
        for (Image image : source) {
            if (image != null && image.url != null) {
                copy.add(image);
            }
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Trims and turns empty or case-insensitive "null" text into null; unlike
     * WbtMediaRequestData.sanitizeValue it applies no maximum length.
     */
    public static String sanitizeText(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * Delegates to sanitizeText, so nested classes and the outer constructor apply the same rule.
     */
    public static String normalizeText(String value) {
        return sanitizeText(value);
    }

    public final String getMaterialId() {
        return materialId;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    public final String getAdvertiserName() {
        return advertiserName;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final String getAdLabel() {
        return adLabel;
    }

    public final List<Image> getImages() {
        return images;
    }

    public final Video getVideo() {
        return video;
    }

    public final AppInfo getAppInfo() {
        return appInfo;
    }

    /** True when both the advertiser name and the ad label are present. */
    public final boolean hasRequiredDisclosure() {
        // adLabel is never null after construction, so the result depends on advertiserName alone.
        return advertiserName != null && adLabel != null;
    }

    /**
     * One image: the url and role are normalized, and negative dimensions become zero.
     */
    public static final class Image {
        public final String url;
        public final int width;
        public final int height;
        public final String role;

        public Image(String url, int width, int height, String role) {
            this.url = normalizeText(url);
            // Clamps below zero only, so -10 becomes 0 and large values are kept as given.
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
            this.role = normalizeText(role);
        }

        public final String getUrl() {
            return url;
        }

        public final int getWidth() {
            return width;
        }

        public final int getHeight() {
            return height;
        }

        public final String getRole() {
            return role;
        }
    }

    public static final class Video {
        public final String url;
        public final String coverUrl;
        public final int width;
        public final int height;
        public final int durationMs;
        public final int skipOffsetMs;
        /**
         * A Boolean rather than a boolean so that null can mean no mute preference was given.
         */
        public final Boolean initialMuted;

        /**
         * Delegates with skipOffsetMs -1 and initialMuted null.
         */
        public Video(String url, String coverUrl, int width, int height, int durationMs) {
            this(url, coverUrl, width, height, durationMs, -1);
        }

        public Video(String url, String coverUrl, int width, int height, int durationMs, int skipOffsetMs) {
            this(url, coverUrl, width, height, durationMs, skipOffsetMs, null);
        }

        public Video(
                String url,
                String coverUrl,
                int width,
                int height,
                int durationMs,
                int skipOffsetMs,
                Boolean initialMuted
        ) {
            this.url = normalizeText(url);
            this.coverUrl = normalizeText(coverUrl);
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
            this.durationMs = Math.max(0, durationMs);
            // Any value below -1 becomes -1, for example -50 becomes -1, so -1 is the single value
            // meaning no skip offset; 0 and above are kept.
            this.skipOffsetMs = Math.max(-1, skipOffsetMs);
            this.initialMuted = initialMuted;
        }

        public final String getUrl() {
            return url;
        }

        public final String getCoverUrl() {
            return coverUrl;
        }

        public final int getWidth() {
            return width;
        }

        public final int getHeight() {
            return height;
        }

        public final int getDurationMs() {
            return durationMs;
        }

        /** Skip offset in milliseconds; -1 when none was given. */
        public final int getSkipOffsetMs() {
            return skipOffsetMs;
        }

        /** Initial mute state; null when not specified. */
        public final Boolean getInitialMuted() {
            return initialMuted;
        }
    }

    /**
     * Application details for the ad; every field is normalized text and may be null, including
     * appSize, which is kept as a string.
     */
    public static final class AppInfo {
        public final String appName;
        public final String packageName;
        public final String iconUrl;
        public final String version;
        public final String developer;
        public final String privacyUrl;
        public final String permissionUrl;
        public final String downloadUrl;
        public final String appSize;
        public final String description;

        public AppInfo(String appName, String packageName, String iconUrl, String version,
                       String developer, String privacyUrl, String permissionUrl,
                       String downloadUrl, String appSize) {
            // Passes null as the description, so it stays null.
            this(appName, packageName, iconUrl, version, developer,
                    privacyUrl, permissionUrl, downloadUrl, appSize, null);
        }

        /** Same fields as the nine-argument constructor plus an optional app description. */
        public AppInfo(String appName, String packageName, String iconUrl,
                       String version, String developer, String privacyUrl,
                       String permissionUrl, String downloadUrl, String appSize,
                       String description) {
            this.appName = normalizeText(appName);
            this.packageName = normalizeText(packageName);
            this.iconUrl = normalizeText(iconUrl);
            this.version = normalizeText(version);
            this.developer = normalizeText(developer);
            this.privacyUrl = normalizeText(privacyUrl);
            this.permissionUrl = normalizeText(permissionUrl);
            this.downloadUrl = normalizeText(downloadUrl);
            this.appSize = normalizeText(appSize);
            this.description = normalizeText(description);
        }

        public final String getAppName() {
            return appName;
        }

        public final String getPackageName() {
            return packageName;
        }

        public final String getIconUrl() {
            return iconUrl;
        }

        public final String getVersion() {
            return version;
        }

        public final String getDeveloper() {
            return developer;
        }

        public final String getPrivacyUrl() {
            return privacyUrl;
        }

        public final String getPermissionUrl() {
            return permissionUrl;
        }

        public final String getDownloadUrl() {
            return downloadUrl;
        }

        public final String getAppSize() {
            return appSize;
        }

        public final String getDescription() {
            return description;
        }
    }
}
