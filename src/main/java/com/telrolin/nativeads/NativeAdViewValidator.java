/*
 * Decides whether a native ad's bound views meet disclosure rules before exposure, returning false
 * at the first failed check. It requires the ad data's disclosure flag, a complete binding, a
 * visible ad label and advertiser view whose text or content description contains the data's
 * values, and every bound view sitting inside the exposure view. The text and containment helpers
 * are public for reuse.
 */
package com.telrolin.nativeads;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.telrolin.sdk.WbtNativeAdData;
import com.telrolin.sdk.WbtNativeAdViewBinding;

import java.util.List;

/**
 * Shared validation for native ad exposure layouts.
 */
public final class NativeAdViewValidator {

    /**
     * A null ad or binding, an empty clickable list, or any missing label, advertiser or exposure
     * view returns false before any view is inspected.
     */
    public static boolean isCompliant(WbtNativeAdData adData, WbtNativeAdViewBinding binding) {
        if (adData == null || !adData.hasRequiredDisclosure()) {
            return false;
        }
        if (binding == null || binding.getExposureView() == null
            || binding.getClickableViews().isEmpty()
            || binding.getAdLabelView() == null
            || binding.getAdvertiserInfoView() == null) {
            return false;
        }

        View exposureView = binding.getExposureView();
        View adLabelView = binding.getAdLabelView();
        View advertiserInfoView = binding.getAdvertiserInfoView();

        if (!isVisible(adLabelView) || !isVisible(advertiserInfoView)) {
            return false;
        }

        String disclosureText = adData.getAdLabel();
        if (!viewContainsText(adLabelView, disclosureText)) {
            return false;
        }

        String advertiserText = adData.getAdvertiserName();
        if (!viewContainsText(advertiserInfoView, advertiserText)) {
            return false;
        }

        if (!isDescendantOrSelf(exposureView, adLabelView) || !isDescendantOrSelf(exposureView, advertiserInfoView)) {
            return false;
        }

        // A null non-clickable list passes, but a null entry in either list fails the whole check.
        return allViewsDescend(exposureView, binding.getClickableViews())
            && allViewsDescend(exposureView, binding.getNonClickableViews());
    }

    private static boolean isVisible(View view) {
        if (view == null) {
            return false;
        }
        try {
            // Only the view's own flag and alpha are read, so an alpha of exactly 0 counts as
            // hidden; any exception also counts as hidden.
            return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Checks the view's text or content description; any failure counts as missing. */
    private static boolean viewContainsText(View view, String requiredText) {
        try {
            return containsRequiredDisclosureText(readText(view), view.getContentDescription(), requiredText);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean containsRequiredDisclosureText(
        CharSequence primaryText,
        CharSequence contentDescription,
        String requiredText
    ) {
        // Both sides are trimmed and matched as a substring, so required " Ad " matches primary
        // text "Sponsored Ad"; null or blank required text always fails.
        String normalizedRequired = requiredText == null ? "" : requiredText.trim();
        if (normalizedRequired.length() == 0) {
            return false;
        }

        String normalizedPrimary = primaryText == null ? "" : primaryText.toString().trim();
        String normalizedDescription = contentDescription == null ? "" : contentDescription.toString().trim();
        return normalizedPrimary.contains(normalizedRequired) || normalizedDescription.contains(normalizedRequired);
    }

    /**
     * Non-TextView views yield null here, so only their content description can carry the required
     * text.
     */
    private static CharSequence readText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText();
        }
        return null;
    }

    private static boolean allViewsDescend(View root, List<View> views) {
        if (views == null) {
            return true;
        }
        for (View view : views) {
            if (view == null || !isDescendantOrSelf(root, view)) {
                return false;
            }
        }
        return true;
    }

    /** Returns true when candidate is root itself or sits somewhere below it in the view hierarchy. */
    public static boolean isDescendantOrSelf(View root, View candidate) {
        if (root == null || candidate == null) {
            return false;
        }
        if (root == candidate) {
            return true;
        }
        try {
            ViewParent parent = candidate.getParent();
            // Walks up the parent chain until the root is found or the top is reached; a view not
            // attached under root ends at null and fails.
            while (parent != null) {
                if (parent == root) {
                    return true;
                }
                parent = parent.getParent();
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }
}
