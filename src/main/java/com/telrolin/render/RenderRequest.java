/*
 * Mutable set of inputs for one render call: the loaded ad and its material, the target activity
 * and container, style choices and the callback that receives events. Render mode and display
 * style start at AUTO and DEFAULT; all other fields stay null or zero until the caller sets them.
 */
package com.telrolin.render;

import android.app.Activity;
import android.view.ViewGroup;

import com.telrolin.core.source.LoadedAd;
import com.telrolin.core.strategy.DisplayStyle;
import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtRenderMode;

/** Render request input. */
public final class RenderRequest {
    public LoadedAd loadedAd;
    public AdMaterial material;
    public WbtAdType adType;
    public WbtAdStyle requestedStyle;
    public Activity activity;
    public ViewGroup container;
    public WbtRenderMode renderMode = WbtRenderMode.AUTO;
    public DisplayStyle displayStyle = DisplayStyle.DEFAULT;
    public RenderCallback callback;
    public double splashTiltAngle;
    public int splashShakeSensitivity;
    /** Request-local size and visual tuning. */
    public RenderSizePolicy sizePolicy;
}
