/*
 * Wraps a content video companion view and reports, at most once, that it is really on screen
 * through an optional callback.
 */
package com.telrolin.sdk;

import android.view.View;

public final class WbtContentVideoCompanionView {
    public interface DisplayConfirmation {
        void onDisplayed();
    }

    public final View view;
    public final String companionId;
    public final DisplayConfirmation displayConfirmation;
    public boolean displayed;

    public WbtContentVideoCompanionView(View view, String companionId, DisplayConfirmation displayConfirmation) {
        this.view = view;
        this.companionId = companionId == null ? "" : companionId;
        this.displayConfirmation = displayConfirmation;
    }

    public View getView() {
        return view;
    }

    public String getCompanionId() {
        return companionId;
    }

    /**
     * Succeeds only while the view is attached to a window and shown. Earlier attempts return
     * false and leave displayed unset, so they can be retried. Synchronization keeps two threads
     * from both firing the callback, which runs under the lock.
     */
    public synchronized boolean confirmDisplayed() {
        if (displayed || view == null || view.getWindowToken() == null || !view.isShown()) {
            return false;
        }
        displayed = true;
        if (displayConfirmation != null) {
            displayConfirmation.onDisplayed();
        }
        return true;
    }
}
