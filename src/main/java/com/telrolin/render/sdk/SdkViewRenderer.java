/*
 * Wraps a view already built by an ad SDK into a RenderedAd, without building any layout itself.
 * It copies the loaded ad's lifecycle flag and its attach and destroy actions. It derives a pixel
 * size from layout params, the container and the view's current dimensions.
 */
package com.telrolin.render.sdk;

import android.view.View;
import android.view.ViewGroup;

import com.telrolin.core.WbtException;
import com.telrolin.core.source.LoadedAd;
import com.telrolin.render.RenderRequest;
import com.telrolin.render.RenderSize;
import com.telrolin.render.RenderedAd;
import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtErrorCode;

public final class SdkViewRenderer {
    public RenderedAd render(final RenderRequest request) {
        // Any missing link in request, loaded ad or SDK view fails with RENDER_FAILED before
        // anything is touched.
        if (request == null || request.loadedAd == null || request.loadedAd.sdkView == null) {
            throw new WbtException(WbtErrorCode.RENDER_FAILED, "sdk view is empty");
        }
        final LoadedAd loadedAd = request.loadedAd;
        final View view = loadedAd.sdkView;
        // A click listener is installed only when a callback exists and the SDK does not drive
        // lifecycle events. Otherwise the view's own listener stays as it is.
        if (request.callback != null && !loadedAd.sdkEventsDriveLifecycle) {
            view.setOnClickListener(v -> request.callback.onClick());
        }
        final RenderedAd rendered = new RenderedAd();
        rendered.view = view;
        rendered.style = WbtAdStyle.SDK_TEMPLATE_VIEW;
        rendered.isSdkView = true;
        rendered.sdkEventsDriveLifecycle = loadedAd.sdkEventsDriveLifecycle;
        rendered.attachAction = loadedAd.attachAction;
        rendered.destroyAction = loadedAd.destroyAction;
        // Width falls through three sources: a positive declared width, then a positive container
        // width, then the view's current width. For example, MATCH_PARENT (-1) is not positive, so
        // a 1080-wide container gives 1080.
        final int width = view.getLayoutParams() != null && view.getLayoutParams().width > 0
                ? view.getLayoutParams().width
                : request.container != null && request.container.getWidth() > 0
                ? request.container.getWidth()
                : view.getWidth();
        final int declaredHeight = view.getLayoutParams() == null ? 0 : view.getLayoutParams().height;
        final int parentHeight = request.container == null ? 0 : request.container.getHeight();
        final int measuredHeight = view.getHeight();
        // A positive declared height wins. MATCH_PARENT with a parent of 600 gives 600.
        // WRAP_CONTENT, or no params, falls to the measured height, clamped at zero.
        final int height = declaredHeight > 0
                ? declaredHeight
                : declaredHeight == ViewGroup.LayoutParams.MATCH_PARENT && parentHeight > 0
                ? parentHeight
                : Math.max(0, measuredHeight);
        rendered.size = new RenderSize(width, height);
        return rendered;
    }
}
