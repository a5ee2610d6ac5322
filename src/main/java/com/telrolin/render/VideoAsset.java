/*
 * Plain description of a video creative. initialMuted is a boxed Boolean, so it can also be left
 * null.
 */
package com.telrolin.render;

/** Video material. */
public final class VideoAsset {
    public String url;
    public String coverUrl;
    public int durationMs;
    public int width;
    public int height;
    public long sizeBytes;
    public String sha256;
    public Boolean initialMuted;
}
