/*
 * Receives a load's outcome, either a candidate, no fill or an error, plus lifecycle events.
 */
package com.telrolin.core.source;

import com.telrolin.sdk.WbtError;

public interface AdapterLoadCallback {
    void onLoaded(AdCandidate candidate);

    void onNoFill(WbtError error);

    void onError(WbtError error);

    void onEvent(AdapterEvent event);
}
