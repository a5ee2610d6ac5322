/*
 * Defines what host code can do with a loaded ad: read its identifiers, type and style, drive
 * native view binding and its lifecycle, show and destroy it, and send tracking events. Nearly
 * every method has a default body that does nothing or returns false or null. An implementation
 * therefore supports only what it overrides, and callers must read false as not supported or not
 * reported. Each report method comes as a pair, where the short form forwards to the long form
 * with a null extra map.
 */
package com.telrolin.sdk;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Ad facade facing host pages.
 */
public interface WbtAd {

    /** Returns the request id. */
    String getRequestId();

    /** Returns the creative key. */
    default String getCreativeKey() {
        // The default result is null, so callers must handle a missing creative key.
        return null;
    }

    /** Returns the placement id. */
    String getPlacementId();

    WbtAdType getAdType();

    WbtAdStyle getStyle();

    /** Returns native feed data, if any. */
    default WbtNativeAdData getNativeAdData() {
        // Returns null unless an implementation overrides it, so check the result before reading
        // native fields.
        return null;
    }

    /** Registers a custom native view binding. */
    default boolean registerNativeView(WbtNativeAdViewBinding binding) {
        // False means nothing was registered; this default always returns false.
        return false;
    }

    /** Clears a registered native view. */
    default void unregisterNativeView() {
    }

    /** Pauses the native view. */
    default void pauseNativeView() {
    }

    /** Resumes the native view. */
    default void resumeNativeView() {
    }

    /** Sets host-page visibility. */
    default void setHostPageVisible(boolean visible) {
    }

    /** Opens app info for app-download ads. */
    default boolean openAppInfo(int requestCode) {
        // Does nothing and returns false for any requestCode unless overridden.
        return false;
    }

    /** Shows the ad. */
    void show();

    /** Releases ad resources. */
    void destroy();

    /**
     * Same as the two-argument form with a null container.
     */
    default boolean showSplashMiniWindow(Activity activity) {
        return showSplashMiniWindow(activity, null);
    }

    /** Shows a mini window for a splash ad. */
    default boolean showSplashMiniWindow(Activity activity, ViewGroup container) {
        // The default returns false, meaning no mini window was shown.
        return false;
    }

    /**
     * Every short report form passes a null extra map to its long form. Overriding only the long
     * form therefore handles both calls, while overriding only the short form leaves the long form
     * returning false.
     */
    default boolean reportClick() {
        return reportClick(null);
    }

    /** Reports a click. */
    default boolean reportClick(Map<String, String> extra) {
        // A false result from any default report means the event was not sent.
        return false;
    }

    default boolean reportConvert() {
        return reportConvert(null);
    }

    /** Reports a conversion. */
    default boolean reportConvert(Map<String, String> extra) {
        return false;
    }

    /**
     * The reason is forwarded unchanged, with a null extra map added.
     */
    default boolean reportClose(String reason) {
        return reportClose(reason, null);
    }

    /** Reports ad close. */
    default boolean reportClose(String reason, Map<String, String> extra) {
        return false;
    }

    /**
     * The video report methods take an int position and never check it; the default chain ignores
     * it.
     */
    default boolean reportVideoStart(int position) {
        return reportVideoStart(position, null);
    }

    /** Reports video playback start. */
    default boolean reportVideoStart(int position, Map<String, String> extra) {
        return false;
    }

    default boolean reportVideoComplete(int position) {
        return reportVideoComplete(position, null);
    }

    /** Reports video completion. */
    default boolean reportVideoComplete(int position, Map<String, String> extra) {
        return false;
    }

    default boolean reportVideoClose(int position) {
        return reportVideoClose(position, null);
    }

    /** Reports video close. */
    default boolean reportVideoClose(int position, Map<String, String> extra) {
        return false;
    }

    default boolean reportVideoSkip(int position) {
        return reportVideoSkip(position, null);
    }

    /** Reports video skip. */
    default boolean reportVideoSkip(int position, Map<String, String> extra) {
        return false;
    }

    default boolean reportDownloadStart(String appId) {
        return reportDownloadStart(appId, null);
    }

    /** Reports app-download start. */
    default boolean reportDownloadStart(String appId, Map<String, String> extra) {
        return false;
    }

    /**
     * The progress value is passed through with no range check at any step of the default chain.
     */
    default boolean reportDownloadProgress(int progress) {
        return reportDownloadProgress(progress, null);
    }

    /** Reports app-download progress. */
    default boolean reportDownloadProgress(int progress, Map<String, String> extra) {
        return false;
    }

    default boolean reportDownloadComplete() {
        return reportDownloadComplete(null);
    }

    /** Reports app-download completion. */
    default boolean reportDownloadComplete(Map<String, String> extra) {
        return false;
    }

    default boolean reportInstallStart() {
        return reportInstallStart(null);
    }

    /** Reports install start. */
    default boolean reportInstallStart(Map<String, String> extra) {
        return false;
    }

    default boolean reportInstalled() {
        return reportInstalled(null);
    }

    /** Reports install completion. */
    default boolean reportInstalled(Map<String, String> extra) {
        return false;
    }

    default boolean reportDeeplinkSuccess(String deeplink) {
        return reportDeeplinkSuccess(deeplink, null);
    }

    /** Reports successful deep-link handling. */
    default boolean reportDeeplinkSuccess(String deeplink, Map<String, String> extra) {
        return false;
    }

    default boolean reportAppOpen() {
        return reportAppOpen(null);
    }

    /** Reports app open. */
    default boolean reportAppOpen(Map<String, String> extra) {
        return false;
    }

    default boolean reportDeeplinkFail(String deeplink) {
        return reportDeeplinkFail(deeplink, null);
    }

    /** Reports deep-link failure. */
    default boolean reportDeeplinkFail(String deeplink, Map<String, String> extra) {
        return false;
    }

    default boolean reportPageOpen(String pageId) {
        return reportPageOpen(pageId, null);
    }

    /** Reports landing-page open. */
    default boolean reportPageOpen(String pageId, Map<String, String> extra) {
        return false;
    }

    /**
     * The stayTimeSec value is forwarded as given; zero and negative values are not clamped.
     */
    default boolean reportPageClose(int stayTimeSec) {
        return reportPageClose(stayTimeSec, null);
    }

    /** Reports landing-page close. */
    default boolean reportPageClose(int stayTimeSec, Map<String, String> extra) {
        return false;
    }

    /**
     * The amount and currency are forwarded untouched; the long form's default ignores them and
     * returns false.
     */
    default boolean reportPurchase(String orderId, double amount, String currency) {
        return reportPurchase(orderId, amount, currency, null);
    }

    /** Reports a purchase. */
    default boolean reportPurchase(String orderId, double amount, String currency,
                                   Map<String, String> extra) {
        return false;
    }

    /**
     * The eventName and eventValue reach the long form as given; the default never reports them.
     */
    default boolean reportCustom(String eventName, String eventValue) {
        return reportCustom(eventName, eventValue, null);
    }

    /** Reports a custom event. */
    default boolean reportCustom(String eventName, String eventValue, Map<String, String> extra) {
        return false;
    }
}
