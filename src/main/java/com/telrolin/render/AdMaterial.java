/*
 * Holds one ad's content as public mutable fields: text, URLs, image, video, companion and app
 * assets, HTML content, measurement config, per-event tracker URL lists, price and a raw map. The
 * style resolver and the size calculator read its images, video and app to choose a layout and a
 * size. Every list and the map start empty rather than null, so callers can iterate or add without
 * a check unless one is replaced.
 */
package com.telrolin.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告物料。
 */
public final class AdMaterial {
    public String requestId;
    public String materialId;
    public String title;
    public String description;
    public String brand;
    public String logoUrl;
    public String actionText;
    /**
     * Boxed, so null stays a third state beside true and false.
     */
    public Boolean skipEnabled;
    public Boolean bannerCloseEnabled;
    public String deeplinkUrl;
    public String landingUrl;
    /**
     * firstImage in the size calculator skips null entries and entries whose url has no text.
     */
    public List<ImageAsset> images = new ArrayList<>();
    public VideoAsset video;
    /**
     * Starts at -1, so an unset offset differs from a zero offset.
     */
    public int videoSkipOffsetMs = -1;
    public List<CompanionAd> companionAds = new ArrayList<>();
    public String htmlMraid;
    public OpenMeasurementConfig openMeasurement;
    /**
     * Any text in its name, package, version, developer, permission or privacy fields switches the
     * size calculator to the compliance heights.
     */
    public AppAsset app;
    public List<String> impressionTrackers = new ArrayList<>();
    public List<String> clickTrackers = new ArrayList<>();
    public List<String> closeTrackers = new ArrayList<>();
    public List<String> videoStartTrackers = new ArrayList<>();
    public List<String> videoFirstQuartileTrackers = new ArrayList<>();
    public List<String> videoMidpointTrackers = new ArrayList<>();
    public List<String> videoThirdQuartileTrackers = new ArrayList<>();
    public List<String> videoCloseTrackers = new ArrayList<>();
    public List<String> videoSkipTrackers = new ArrayList<>();
    public List<String> videoCompleteTrackers = new ArrayList<>();
    public List<String> videoErrorTrackers = new ArrayList<>();
    public List<String> videoMuteTrackers = new ArrayList<>();
    public List<String> videoUnmuteTrackers = new ArrayList<>();
    public List<String> videoPauseTrackers = new ArrayList<>();
    public List<String> videoResumeTrackers = new ArrayList<>();
    public List<String> deeplinkSuccessTrackers = new ArrayList<>();
    public List<String> deeplinkFailTrackers = new ArrayList<>();
    public List<String> appOpenTrackers = new ArrayList<>();
    public List<String> downloadStartTrackers = new ArrayList<>();
    public List<String> downloadCompleteTrackers = new ArrayList<>();
    public List<String> installStartTrackers = new ArrayList<>();
    public List<String> installedTrackers = new ArrayList<>();
    public List<String> winTrackers = new ArrayList<>();
    public List<String> lossTrackers = new ArrayList<>();
    public int advertiserPrice;
    public Map<String, Object> raw = new HashMap<>();
}
