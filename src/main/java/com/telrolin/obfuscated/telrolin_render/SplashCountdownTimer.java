/*
 * The splash display countdown that DefaultRenderEngine binds to a splash ad's show, pause, resume
 * and destroy actions. start posts finishTask on the view after the remaining time; finishTask
 * ends the countdown once and reports onTimeOver. The engine's actions pause and resume it through
 * the public fields.
 */
package com.telrolin.obfuscated.telrolin_render;

import android.os.SystemClock;
import android.view.View;

import com.telrolin.render.RenderCallback;
import com.telrolin.render.api.SplashCountdownHost;

public final class SplashCountdownTimer {
    public final RenderCallback callback;
    public final View view;
    public final Runnable finishTask = this::finish;
    public boolean destroyed;
    public boolean finished;
    public boolean running;
    public boolean paused;
    public long startedAtMs;
    public long remainingMs = SplashCountdownHost.DISPLAY_DURATION_MS;

    public SplashCountdownTimer(RenderCallback callback, View view) {
        this.callback = callback;
        this.view = view;
    }

    /**
     * Does nothing once destroyed or finished, while running, or while paused (resume restarts a
     * paused countdown).
     */
    public void start() {
        if (destroyed || finished || running || paused || view == null) {
            return;
        }
        startedAtMs = SystemClock.uptimeMillis();
        running = true;
        view.postDelayed(finishTask, remainingMs);
    }

    private void finish() {
        if (destroyed || finished) {
            return;
        }
        finished = true;
        running = false;
        if (callback != null) {
            callback.onTimeOver();
        }
    }
}
