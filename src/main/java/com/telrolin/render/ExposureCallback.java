/*
 * Single callback fired when an ad view meets its exposure rule.
 */
package com.telrolin.render;

public interface ExposureCallback {
    void onExposure();
}
