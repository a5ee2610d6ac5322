/*
 * Holds the result of one load: flags for how it may be shown, the material or SDK view, and
 * runnables for attaching and destroying it.
 */
package com.telrolin.core.source;

import android.view.View;

import com.telrolin.core.strategy.SourceType;

public final class LoadedAd {
    public SourceType sourceType;
    public boolean canShowDirectly;
    public boolean canRenderByWbt;
    public boolean sdkEventsDriveLifecycle;
    public Object material;
    public View sdkView;
    public Object thirdPartyAdObject;
    public Runnable attachAction;
    public Runnable destroyAction;
}
