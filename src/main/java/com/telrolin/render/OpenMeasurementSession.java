/*
 * Receives Open Measurement ad events. Every event is a no-op by default, so implementations
 * override only what they report, but finish must always be provided.
 */
package com.telrolin.render;

/** Open Measurement session events. */
public interface OpenMeasurementSession {
    default void loaded() {}

    default void impression() {}

    default void videoStart(int durationMs, float volume) {}

    default void firstQuartile() {}

    default void midpoint() {}

    default void thirdQuartile() {}

    default void complete() {}

    default void skipped() {}

    default void pause() {}

    default void resume() {}

    default void volumeChange(float volume) {}

    default void error() {}

    void finish();
}
