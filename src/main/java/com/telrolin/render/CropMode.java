/*
 * Image crop choices: fit inside, center crop, or SMART.
 */
package com.telrolin.render;

public enum CropMode {
    FIT_CENTER,
    CENTER_CROP,
    SMART
}
