/*
 * Banner frame around an HtmlMraidAdView: forwards show, pause, resume and destroy to it, is ready
 * for exposure once the web view has become visible, and shows a close button that reports
 * onClose when the material enables banner closing.
 */
package com.telrolin.obfuscated.telrolin_mraid;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telrolin.render.AdMaterial;
import com.telrolin.render.HtmlMraidAdView;
import com.telrolin.render.Mraid3Renderer;
import com.telrolin.render.RenderCallback;
import com.telrolin.render.RenderLifecycleController;

/**
 * Implements RenderLifecycleController purely by delegation: each lifecycle call goes straight to
 * adView, and the frame adds no state or checks of its own.
 */
public final class MraidBannerView extends FrameLayout implements RenderLifecycleController {
    /**
     * Fills the whole frame and receives the html, callback and timeout unchanged from the
     * constructor.
     */
    public final HtmlMraidAdView adView;
    /**
     * Null when the material does not enable banner closing, so any caller that touches it must
     * check for null first.
     */
    public final Button closeButton;

    public MraidBannerView(Context context, AdMaterial material, String html, RenderCallback callback, int timeoutMs) {
        super(context);
        adView = new HtmlMraidAdView(context, html, callback, timeoutMs);
        // The web view is added first because FrameLayout draws later children on top, which keeps
        // the close button above the web content.
        addView(adView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (Mraid3Renderer.isBannerCloseEnabled(material)) {
            closeButton = new Button(context);
            closeButton.setText("关闭");
            // The listener only reports onClose; it neither hides this frame nor destroys adView,
            // so whoever handles onClose must do that.
            closeButton.setOnClickListener(unused -> {
                // With a null callback the button still shows, but tapping it does nothing.
                if (callback != null) {
                    callback.onClose();
                }
            });
            // The button sits in the top-end corner, which is top-right in left-to-right layouts
            // and top-left in right-to-left ones.
            addView(closeButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        } else {
            closeButton = null;
        }
    }

    @Override
    public boolean isReadyForExposure() {
        // Reads only adView's own visibility flag, so INVISIBLE or GONE gives false, but a hidden
        // parent or an off-screen frame still counts as ready.
        return adView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onShow() {
        adView.onShow();
    }

    @Override
    public void onPause() {
        adView.onPause();
    }

    @Override
    public void onResume() {
        adView.onResume();
    }

    @Override
    public void onDestroy() {
        adView.onDestroy();
    }
}
