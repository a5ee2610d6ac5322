/*
 * Splash shake and tilt settings from the strategy: shake is on for a positive sensitivity (the
 * acceleration in m/s² beyond gravity that counts as a shake), tilt for a positive, finite angle in
 * degrees.
 */
package com.telrolin.obfuscated.telrolin_render;

public final class ShakeTiltConfig {
    public final int shakeSensitivity;
    public final double tiltAngle;
    public final boolean shakeEnabled;
    public final boolean tiltEnabled;

    public ShakeTiltConfig(int shakeSensitivity, double tiltAngle) {
        this.shakeSensitivity = shakeSensitivity;
        this.tiltAngle = tiltAngle;
        this.shakeEnabled = shakeSensitivity > 0;
        this.tiltEnabled = tiltAngle > 0 && !Double.isInfinite(tiltAngle);
    }
}
