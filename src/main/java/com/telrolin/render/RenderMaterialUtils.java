/*
 * Decides which parts of an AdMaterial are usable for rendering. A URL or HTML string counts only
 * when, after trimming, it is non-empty and is not the literal text "null" in any case.
 * staticDisplayValidationError rejects any video or HTML/MRAID creative, then counts the distinct
 * MAIN or GALLERY images whose http(s) URLs pass the format check in distinctRenderableImages.
 */
package com.telrolin.render;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Material eligibility checks for rendering. */
public final class RenderMaterialUtils {

    public static boolean hasVideo(AdMaterial material) {
        String url = material != null && material.video != null ? material.video.url : null;
        if (url == null) return false;
        String trimmed = url.trim();
        // " null " trims to "null" and is rejected just like an empty URL.
        return trimmed.length() > 0 && !"null".equalsIgnoreCase(trimmed);
    }

    public static int countRenderableImages(AdMaterial material) {
        if (material == null || material.images == null || material.images.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (ImageAsset asset : material.images) {
            String url = asset != null && asset.url != null ? asset.url.trim() : null;
            // Counts any non-blank URL regardless of role, scheme or duplicates, so this count can
            // exceed the size of distinctRenderableImages.
            if (url != null && url.length() != 0 && !"null".equalsIgnoreCase(url)) {
                count++;
            }
        }
        return count;
    }

    public static boolean hasImages(AdMaterial material) {
        return countRenderableImages(material) > 0;
    }

    /**
     * Returns null when the material is acceptable, otherwise a message naming the first rule it
     * breaks.
     */
    public static String staticDisplayValidationError(AdMaterial material, int minimumImages) {
        if (hasVideo(material) || (material != null
                && material.htmlMraid != null
                && material.htmlMraid.trim().length() != 0
                && !"null".equalsIgnoreCase(material.htmlMraid.trim()))) {
            return "static display style rejects video or HTML/MRAID creative";
        }
        // With minimumImages 2 and two MAIN assets sharing one URL, the distinct count is 1 and
        // the error is returned. A minimumImages of 0 or less passes once the video and HTML
        // checks pass, even for a null material.
        return distinctRenderableImages(material).size() < minimumImages
                ? "display style requires " + minimumImages + " different static images"
                : null;
    }

    public static List<ImageAsset> distinctRenderableImages(AdMaterial material) {
        List<ImageAsset> result = new ArrayList<>();
        Set<String> seenUrls = new HashSet<>();
        if (material == null || material.images == null) {
            return result;
        }
        for (ImageAsset asset : material.images) {
            String url = asset != null && asset.url != null ? asset.url.trim() : null;
            // Blank and "null" URLs become null so that the acceptance check below rejects them.
            if (url != null && url.length() == 0 || "null".equalsIgnoreCase(url)) {
                url = null;
            }
            if (asset == null || !(asset.role == ImageRole.MAIN || asset.role == ImageRole.GALLERY)
                    || !isAcceptableHttpJpegPngImage(url)) {
                continue;
            }
            // Duplicates are matched on the exact trimmed URL, so case or query differences keep
            // both entries. The first asset with a given URL wins, and input order is kept.
            if (seenUrls.add(url)) {
                result.add(asset);
            }
        }
        return result;
    }

    /** Accepts http(s) URLs with a host whose path is not a GIF, APNG or SVG. */
    private static boolean isAcceptableHttpJpegPngImage(String url) {
        if (url == null) return false;
        try {
            URI uri = URI.create(url);
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            if (uri.getHost() == null || uri.getHost().isEmpty()) return false;
            // Only the lowercased path suffix is checked: "/A.GIF" is rejected, while
            // "/a.png?x=.gif" passes because the query is not part of the path.
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            return !path.endsWith(".gif")
                    && !path.endsWith(".apng")
                    && !path.endsWith(".svg");
        } catch (IllegalArgumentException ignored) {
            // URI.create throws IllegalArgumentException for malformed strings, such as ones
            // containing spaces.
            return false;
        }
    }
}
