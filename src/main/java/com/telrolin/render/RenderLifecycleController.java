/*
 * Lifecycle hooks for a rendered ad. Only onShow and onDestroy are required, and exposure is
 * reported ready unless isReadyForExposure is overridden.
 */
package com.telrolin.render;

/** Render lifecycle controller. */
public interface RenderLifecycleController {

    default boolean isReadyForExposure() {
        return true;
    }

    void onShow();

    default void onPause() {}

    default void onResume() {}

    void onDestroy();
}
