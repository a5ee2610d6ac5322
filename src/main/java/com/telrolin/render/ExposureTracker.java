/*
 * Starts, stops, pauses and resumes exposure tracking per slot; pause and resume do nothing unless
 * overridden.
 */
package com.telrolin.render;

import android.view.View;

import com.telrolin.core.AdSession;

public interface ExposureTracker {
    void track(AdSession session, View adView, ExposureRule rule, ExposureCallback callback);

    void stop(String slotId);

    default void pause(String slotId) {}

    default void resume(String slotId) {}
}
