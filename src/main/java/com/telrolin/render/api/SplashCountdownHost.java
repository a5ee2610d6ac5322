/*
 * Lets a splash host take a countdown duration and a start action. The show-timeout hook does
 * nothing unless overridden.
 */
package com.telrolin.render.api;

public interface SplashCountdownHost {
    int DISPLAY_DURATION_MS = 5000;

    void setSplashCountdownDurationMs(int durationMs);

    void setSplashCountdownStartAction(Runnable startAction);

    default void configureSplashShowTimeout(final int timeoutMs, final Runnable statusAction) {
    }
}
