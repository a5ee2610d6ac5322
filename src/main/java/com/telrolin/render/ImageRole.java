/*
 * Roles an image asset can take within ad material.
 */
package com.telrolin.render;

public enum ImageRole {
    MAIN,
    ICON,
    COVER,
    GALLERY
}
