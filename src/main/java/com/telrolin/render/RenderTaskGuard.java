/*
 * Runs a task and turns any Throwable, Errors included, into a false result plus an onRenderError
 * report.
 */
package com.telrolin.render;

/** Runs a render task, reporting failures to the callback as render errors. */
public final class RenderTaskGuard {

    public static boolean run(RenderCallback callback, Runnable task) {
        try {
            task.run();
            return true;
        } catch (Throwable throwable) {
            if (callback != null) {
                try {
                    // A callback that throws is ignored, so the guard never throws after a task
                    // failure.
                    callback.onRenderError(throwable);
                } catch (Throwable ignored) {
                }
            }
            return false;
        }
    }
}
