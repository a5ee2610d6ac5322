/*
 * One tracked view's exposure progress: consecutive visible checks, the start of the current
 * visible period (-1 while none has started) and whether an onlyOnce rule has fired.
 */
package com.telrolin.obfuscated.telrolin_render;

public final class ExposureState {
    public long visibleSinceMs = -1L;
    public int visibleChecks;
    public boolean exposed;

    /**
     * Starts counting again from zero; exposed is kept.
     */
    public void reset() {
        visibleChecks = 0;
        visibleSinceMs = -1L;
    }
}
