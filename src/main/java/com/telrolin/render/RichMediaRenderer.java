/*
 * Pluggable HTML/MRAID renderer that builds a view inside a container. By default createBanner
 * ignores the material and delegates to create with the same html, callback and type.
 */
package com.telrolin.render;

import android.view.View;
import android.view.ViewGroup;

/** Optional HTML/MRAID renderer capability. */
public interface RichMediaRenderer {
    View create(ViewGroup container, String html, RenderCallback callback, int type);

    /** Creates a banner view; defaults to {@link #create}. */
    default View createBanner(ViewGroup container, AdMaterial material, String html,
                              RenderCallback callback, int type) {
        return create(container, html, callback, type);
    }
}
