/*
 * Exposes one DefaultRenderEngine per instance and hands every render request straight to it,
 * returning its result.
 */
package com.telrolin.render.api;

import com.telrolin.render.DefaultRenderEngine;
import com.telrolin.render.RenderRequest;
import com.telrolin.render.RenderedAd;

public final class ApiPosterRenderer {
    public final DefaultRenderEngine renderEngine = new DefaultRenderEngine();

    public RenderedAd render(final RenderRequest request) {
        return renderEngine.render(request);
    }
}
