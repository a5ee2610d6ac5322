/*
 * Builds MRAID ad views for a caller's container. create returns an HtmlMraidAdView for markup
 * alone, and createBanner returns an MraidBannerView that also receives the ad material. The
 * container gives only its Context, and the view is returned without being added.
 */
package com.telrolin.render;

import android.view.View;
import android.view.ViewGroup;

import com.telrolin.obfuscated.telrolin_mraid.MraidBannerView;

public final class Mraid3Renderer implements RichMediaRenderer {
    /**
     * A null material, or a bannerCloseEnabled of null or false, gives false. Only Boolean.TRUE
     * enables it.
     */
    public static boolean isBannerCloseEnabled(AdMaterial material) {
        return material != null && Boolean.TRUE.equals(material.bannerCloseEnabled);
    }

    @Override
    public final View create(ViewGroup renderContainer, String adm, RenderCallback callback, int flags) {
        // A null container would fail later at getContext, so it is rejected first with a clear
        // message.
        if (renderContainer == null) {
            throw new IllegalArgumentException("render container is required");
        }
        return new HtmlMraidAdView(renderContainer.getContext(), adm, callback, flags);
    }

    @Override
    public final View createBanner(ViewGroup renderContainer, AdMaterial material, String adm, RenderCallback callback, int flags) {
        if (renderContainer == null) {
            throw new IllegalArgumentException("render container is required");
        }
        return new MraidBannerView(renderContainer.getContext(), material, adm, callback, flags);
    }
}
