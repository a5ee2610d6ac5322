/*
 * Output of one render: the view, optional Runnable hooks for attach, show, pause, resume and
 * destroy, the measured size, an optional Open Measurement session, and flags describing how the
 * ad is driven. All fields are public and mutable, and any of them may stay null.
 */
package com.telrolin.render;

import android.view.View;

import com.telrolin.sdk.WbtAdStyle;

/** Render output. */
public final class RenderedAd {
    public View view;
    public Runnable attachAction;
    public Runnable showAction;
    public Runnable pauseAction;
    public Runnable resumeAction;
    public Runnable destroyAction;
    public RenderSize size;
    public OpenMeasurementSession openMeasurementSession;
    public WbtAdStyle style;
    public boolean isDirectSdkAd;
    public boolean isSdkView;
    /** Whether SDK events drive the ad lifecycle. */
    public boolean sdkEventsDriveLifecycle;
}
