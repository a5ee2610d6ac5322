/*
 * Holds one shared Mraid3Renderer and passes install, status check and removal for it to
 * RichMediaRendererRegistry, so all three calls act on the same instance.
 */
package com.telrolin.mraid;

import com.telrolin.render.Mraid3Renderer;
import com.telrolin.render.RichMediaRendererRegistry;

public final class WbtMraid {
    public static final Mraid3Renderer renderer = new Mraid3Renderer();

    public static boolean install() {
        return RichMediaRendererRegistry.installIfAbsent(renderer);
    }

    public static boolean isInstalled() {
        return RichMediaRendererRegistry.isInstalled(renderer);
    }

    public static void uninstall() {
        RichMediaRendererRegistry.uninstall(renderer);
    }
}
