/*
 * Collects the views of a native ad through a mutable Builder and freezes them into a binding with
 * final fields. Builder setters skip null views but keep duplicates. The constructor then runs
 * each list through distinctNonNullViews, so the built binding holds unmodifiable, null-free,
 * identity-distinct lists in first-added order. The built lists are new objects, so later changes
 * to the Builder do not reach a binding that is already built.
 */
package com.telrolin.sdk;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

public final class WbtNativeAdViewBinding {
    public final View exposureView;
    public final List<View> clickableViews;
    public final List<View> nonClickableViews;
    public final View adLabelView;
    public final View advertiserInfoView;

    /**
     * Reads the builder once. Single views are copied as given, including null, while both lists
     * are filtered and deduplicated.
     */
    public WbtNativeAdViewBinding(Builder builder) {
        this.exposureView = builder.exposureView;
        this.clickableViews = distinctNonNullViews(builder.clickableViews);
        this.nonClickableViews = distinctNonNullViews(builder.nonClickableViews);
        this.adLabelView = builder.adLabelView;
        this.advertiserInfoView = builder.advertiserInfoView;
    }

    public View getExposureView() {
        return exposureView;
    }

    public List<View> getClickableViews() {
        return clickableViews;
    }

    public List<View> getNonClickableViews() {
        return nonClickableViews;
    }

    public View getAdLabelView() {
        return adLabelView;
    }

    public View getAdvertiserInfoView() {
        return advertiserInfoView;
    }

    // Drops nulls and duplicate instances (by identity), keeping first-seen order.
    public static List<View> distinctNonNullViews(ArrayList<View> source) {
        // Null or empty input yields the shared empty immutable list rather than a fresh copy.
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        IdentityHashMap<View, Boolean> seen = new IdentityHashMap<>();
        ArrayList<View> result = new ArrayList<>();
        for (View view : source) {
            // put returns null only the first time an instance is seen, so for example [a, null,
            // a, b] gives [a, b].
            if (view != null && seen.put(view, Boolean.TRUE) == null) {
                result.add(view);
            }
        }
        // Wrapped as unmodifiable, so callers of the getters cannot alter the binding's lists.
        return Collections.unmodifiableList(result);
    }

    public static final class Builder {
        public View exposureView;
        /**
         * Public and final, so code may also add to these lists directly and bypass the null
         * check; the constructor filters again for that reason.
         */
        public final ArrayList<View> clickableViews = new ArrayList<>();
        public final ArrayList<View> nonClickableViews = new ArrayList<>();
        public View adLabelView;
        public View advertiserInfoView;

        public Builder exposureView(View exposureView) {
            this.exposureView = exposureView;
            return this;
        }

        /**
         * Null is ignored here, but adding the same view twice is allowed; duplicates are removed
         * only at build time.
         */
        public Builder clickableView(View view) {
            if (view != null) {
                clickableViews.add(view);
            }
            return this;
        }

        public Builder clickableViews(List<? extends View> views) {
            if (views != null) {
                for (View view : views) {
                    if (view != null) {
                        clickableViews.add(view);
                    }
                }
            }
            return this;
        }

        public Builder nonClickableView(View view) {
            if (view != null) {
                nonClickableViews.add(view);
            }
            return this;
        }

        public Builder nonClickableViews(List<? extends View> views) {
            if (views != null) {
                for (View view : views) {
                    if (view != null) {
                        nonClickableViews.add(view);
                    }
                }
            }
            return this;
        }

        public Builder adLabelView(View adLabelView) {
            this.adLabelView = adLabelView;
            return this;
        }

        public Builder advertiserInfoView(View advertiserInfoView) {
            this.advertiserInfoView = advertiserInfoView;
            return this;
        }

        public WbtNativeAdViewBinding build() {
            return new WbtNativeAdViewBinding(this);
        }
    }
}
