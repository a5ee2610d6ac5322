/*
 * Holds an immutable set of layout choices: the number of image slots plus flags for compact,
 * full-screen, dialog, video badge, poster and media-first ordering. All fields are final and set
 * once in the seven-argument constructor.
 */
package com.telrolin.render.api;

public final class ApiRenderLayoutSpec {
    public final int imageSlots;
    public final boolean compact;
    public final boolean fullScreen;
    public final boolean dialog;
    public final boolean videoBadge;
    public final boolean poster;
    public final boolean mediaFirst;

    // Not meant to be used; always throws.
    public ApiRenderLayoutSpec() {
        throw null;
    }

    /**
     * Shorthand for the common case: poster is fixed to false and mediaFirst to true. Callers that
     * need either one changed must use the full constructor.
     */
    public ApiRenderLayoutSpec(final int imageSlots, final boolean compact, final boolean fullScreen,
                               final boolean dialog, final boolean videoBadge) {
        this(imageSlots, compact, fullScreen, dialog, videoBadge, false, true);
    }

    public ApiRenderLayoutSpec(final int imageSlots, final boolean compact, final boolean fullScreen,
                               final boolean dialog, final boolean videoBadge, final boolean poster,
                               final boolean mediaFirst) {
        this.imageSlots = imageSlots;
        this.compact = compact;
        this.fullScreen = fullScreen;
        this.dialog = dialog;
        this.videoBadge = videoBadge;
        this.poster = poster;
        this.mediaFirst = mediaFirst;
    }
}
