/*
 * Turns ad events for API-sourced ads into tracker hits. report picks the tracker URL list that
 * the session's winning AdMaterial holds for the event type. enqueueTrackers then expands each
 * non-blank URL through TrackerMacroExpander and hands it to the shared ReportQueue at MEDIUM
 * priority. supports lists the event types that report has a branch for, and DOWNLOAD_PROGRESS,
 * which has no trackers of its own; callers check it first, and any type without a branch finds
 * no trackers and reports false. The class keeps no state besides the queue it was built with.
 */
package com.telrolin.report;

import com.telrolin.core.AdSession;
import com.telrolin.core.source.AdCandidate;
import com.telrolin.obfuscated.telrolin_report.TrackerMacroExpander;
import com.telrolin.render.AdMaterial;
import com.telrolin.render.CompanionAd;

import java.util.List;

/** Reports API-mode events by enqueuing the winning material's tracker URLs. */
public final class ApiTrackerReporter {
        /**
         * Shared with whoever built this reporter. report returns false when it is null, but
         * enqueueTrackers assumes it is non-null.
         */
        public final ReportQueue queue;

        public ApiTrackerReporter(ReportQueue queue) {
            this.queue = queue;
        }

        /**
         * Must stay in step with the branches of report, since every type listed here but
         * DOWNLOAD_PROGRESS gets a tracker list chosen there. DefaultReportEngine calls report
         * only for API-sourced events whose type passes this check.
         */
        public final boolean supports(ReportEventType eventType) {
        	return eventType == ReportEventType.SHOW
        			|| eventType == ReportEventType.CLICK
        			|| eventType == ReportEventType.CONVERT
        			|| eventType == ReportEventType.CLOSE
        			|| eventType == ReportEventType.VIDEO_START
        			|| eventType == ReportEventType.VIDEO_FIRST_QUARTILE
        			|| eventType == ReportEventType.VIDEO_MIDPOINT
        			|| eventType == ReportEventType.VIDEO_THIRD_QUARTILE
        			|| eventType == ReportEventType.VIDEO_CLOSE
        			|| eventType == ReportEventType.VIDEO_SKIP
        			|| eventType == ReportEventType.VIDEO_COMPLETE
        			|| eventType == ReportEventType.VIDEO_ERROR
        			|| eventType == ReportEventType.VIDEO_MUTE
        			|| eventType == ReportEventType.VIDEO_UNMUTE
        			|| eventType == ReportEventType.VIDEO_PAUSE
        			|| eventType == ReportEventType.VIDEO_RESUME
        			|| eventType == ReportEventType.COMPANION_IMPRESSION
        			|| eventType == ReportEventType.COMPANION_CLICK
        			|| eventType == ReportEventType.DEEPLINK_SUCCESS
        			|| eventType == ReportEventType.DEEPLINK_FAIL
        			|| eventType == ReportEventType.APP_OPEN
        			|| eventType == ReportEventType.DOWNLOAD_START
        			|| eventType == ReportEventType.DOWNLOAD_PROGRESS
        			|| eventType == ReportEventType.DOWNLOAD_COMPLETE
        			|| eventType == ReportEventType.INSTALL_START
        			|| eventType == ReportEventType.INSTALLED;
        	}

        /**
         * Returns true only when at least one tracker URL was enqueued. It returns false for a
         * null session, event or queue, for a winner whose material is not an AdMaterial, or when
         * the chosen list is null, empty or all blank.
         */
        public final boolean report(AdSession session, ReportEvent event) {
            if (session == null || event == null || queue == null) return false;
            AdCandidate winner = session.winner;
            Object material = winner == null ? null : winner.material;
            AdMaterial adMaterial = material instanceof AdMaterial ? (AdMaterial) material : null;
            // A winner with no material, or with material of another type, leaves nothing to fire.
            if (adMaterial == null) return false;

            List<String> trackers = null;
            if (event.type == ReportEventType.SHOW) {
                trackers = adMaterial.impressionTrackers;
            } else if (event.type == ReportEventType.CLICK || event.type == ReportEventType.CONVERT) {
                trackers = adMaterial.clickTrackers;
            } else if (event.type == ReportEventType.CLOSE) {
                trackers = adMaterial.closeTrackers;
            } else if (event.type == ReportEventType.VIDEO_START) {
                trackers = adMaterial.videoStartTrackers;
            } else if (event.type == ReportEventType.VIDEO_FIRST_QUARTILE) {
                trackers = adMaterial.videoFirstQuartileTrackers;
            } else if (event.type == ReportEventType.VIDEO_MIDPOINT) {
                trackers = adMaterial.videoMidpointTrackers;
            } else if (event.type == ReportEventType.VIDEO_THIRD_QUARTILE) {
                trackers = adMaterial.videoThirdQuartileTrackers;
            } else if (event.type == ReportEventType.VIDEO_CLOSE) {
                trackers = adMaterial.videoCloseTrackers;
            } else if (event.type == ReportEventType.VIDEO_SKIP) {
                trackers = adMaterial.videoSkipTrackers;
            } else if (event.type == ReportEventType.VIDEO_COMPLETE) {
                trackers = adMaterial.videoCompleteTrackers;
            } else if (event.type == ReportEventType.VIDEO_ERROR) {
                trackers = adMaterial.videoErrorTrackers;
            } else if (event.type == ReportEventType.VIDEO_MUTE) {
                trackers = adMaterial.videoMuteTrackers;
            } else if (event.type == ReportEventType.VIDEO_UNMUTE) {
                trackers = adMaterial.videoUnmuteTrackers;
            } else if (event.type == ReportEventType.VIDEO_PAUSE) {
                trackers = adMaterial.videoPauseTrackers;
            } else if (event.type == ReportEventType.VIDEO_RESUME) {
                trackers = adMaterial.videoResumeTrackers;
            } else if (event.type == ReportEventType.COMPANION_IMPRESSION || event.type == ReportEventType.COMPANION_CLICK) {
                // Companion events name their companion through the companionId param. A missing,
                // blank or literal "null" id finds no companion, so trackers stays null and the
                // call returns false.
                String companionId = text(event.params == null ? null : event.params.get("companionId"));
                CompanionAd companion = findCompanion(adMaterial, companionId);
                // Impression and click trackers come from the matched companion, not from the main
                // material.
                if (companion != null) trackers = event.type == ReportEventType.COMPANION_IMPRESSION ? companion.impressionTrackers : companion.clickTrackers;
            } else if (event.type == ReportEventType.DEEPLINK_SUCCESS) {
                trackers = adMaterial.deeplinkSuccessTrackers;
            } else if (event.type == ReportEventType.DEEPLINK_FAIL) {
                trackers = adMaterial.deeplinkFailTrackers;
            } else if (event.type == ReportEventType.APP_OPEN) {
                trackers = adMaterial.appOpenTrackers;
            } else if (event.type == ReportEventType.DOWNLOAD_START) {
                trackers = adMaterial.downloadStartTrackers;
            } else if (event.type == ReportEventType.DOWNLOAD_COMPLETE) {
                trackers = adMaterial.downloadCompleteTrackers;
            } else if (event.type == ReportEventType.INSTALL_START) {
                trackers = adMaterial.installStartTrackers;
            } else if (event.type == ReportEventType.INSTALLED) {
                trackers = adMaterial.installedTrackers;
            }
            // Types with no branch reach here with trackers still null, which enqueueTrackers
            // reports as false.
            return enqueueTrackers(trackers, session, event, adMaterial);
        }

        public final boolean enqueueTrackers(List<String> trackers, AdSession session, ReportEvent event, AdMaterial adMaterial) {
            if (trackers == null || trackers.isEmpty()) return false;
            boolean enqueued = false;
            for (String tracker : trackers) {
                String text = text(tracker);
                if (text == null) continue;
                queue.enqueue(TrackerMacroExpander.expand(text, session, event, adMaterial), ReportPriority.MEDIUM);
                enqueued = true;
            }
            return enqueued;
        }

        /**
         * Linear scan that returns the first companion whose trimmed id equals companionId
         * exactly, case-sensitive. Null entries and companions with a blank id never match.
         */
        private CompanionAd findCompanion(AdMaterial material, String companionId) {
            if (companionId == null || material.companionAds == null) return null;
            for (CompanionAd ad : material.companionAds) {
                if (ad == null) continue;
                String candidateId = text(ad.companionId);
                if (companionId.equals(candidateId)) return ad;
            }
            return null;
        }

        /**
         * Trims the string and returns null for null, empty, whitespace-only or any casing of
         * "null", so callers treat all of these as absent.
         */
        private static String text(String value) {
            if (value == null) return null;
            String text = value.trim();
            return text.length() == 0 || "null".equalsIgnoreCase(text) ? null : text;
        }
    }
