/*
 * Lists optional callbacks for ad interaction events such as jumps, deeplinks, app opens, download
 * prompts, download progress and installs, on top of WbtAdCallback. Every method has an empty
 * default body, so an implementation overrides only the events it handles.
 */
package com.telrolin.sdk;

public interface WbtInteractionCallback extends WbtAdCallback {

    default void onJump(WbtAd ad) {
    }

    default void onDeeplinkSuccess(WbtAd ad) {
    }

    default void onDeeplinkFailed(WbtAd ad) {
    }

    default void onAppOpen(WbtAd ad) {
    }

    default void onDownloadStart(WbtAd ad) {
    }

    /**
     * The progress value is passed through as an int, with no range enforced here.
     */
    default void onDownloadProgress(WbtAd ad, int progress) {
    }

    default void onDownloadComplete(WbtAd ad) {
    }

    default void onDownloadFailed(WbtAd ad) {
    }

    default void onDownloadPromptShow(WbtAd ad) {
    }

    default void onDownloadPromptDismiss(WbtAd ad) {
    }

    default void onDownloadPromptCancel(WbtAd ad) {
    }

    default void onInstallStart(WbtAd ad) {
    }

    default void onInstallPermissionRequired(WbtAd ad) {
    }

    default void onInstalled(WbtAd ad) {
    }
}
