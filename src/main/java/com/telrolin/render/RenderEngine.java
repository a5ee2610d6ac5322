/*
 * Single entry point that turns a RenderRequest into a RenderedAd.
 */
package com.telrolin.render;

/** Render engine abstraction. */
public interface RenderEngine {
    RenderedAd render(RenderRequest request);
}
