/*
 * Single-method contract for showing a session's splash mini window inside an activity's content
 * view.
 */
package com.telrolin.core.source;

import android.app.Activity;
import android.view.ViewGroup;

import com.telrolin.core.AdSession;

public interface SplashMiniWindowAdapter {
    boolean showSplashMiniWindow(AdSession session, Activity activity, ViewGroup contentView);
}
