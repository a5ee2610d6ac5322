/*
 * Gives each instance its own DefaultRenderEngine and passes every render request through to it
 * unchanged.
 */
package com.telrolin.render.api;

import com.telrolin.render.DefaultRenderEngine;
import com.telrolin.render.RenderRequest;
import com.telrolin.render.RenderedAd;

public final class ApiFeedRenderer {
    public final DefaultRenderEngine renderEngine = new DefaultRenderEngine();

    public RenderedAd render(final RenderRequest request) {
        return renderEngine.render(request);
    }
}
