/*
 * Image URL with pixel width and height and a role, which defaults to the main image.
 */
package com.telrolin.render;

public final class ImageAsset {
    public ImageRole role = ImageRole.MAIN;
    public String url;
    public int width;
    public int height;
}
