/*
 * Pluggable OMID integration: reports availability and version, activates with an application
 * context, and starts a session for an ad view.
 */
package com.telrolin.render;

import android.content.Context;
import android.view.View;

public interface OpenMeasurementAdapter {
    boolean isAvailable();

    String omidVersion();

    boolean activate(Context application);

    OpenMeasurementSession start(View adView, OpenMeasurementConfig config, boolean hasVideo);
}
