/*
 * Holds one queued protocol event with its repeat count, time and delay, clamping count and delay
 * so they are never negative.
 */
package com.telrolin.report;

import com.telrolin.protocol.v2.WbtSdkV2Android;

public interface SdkV2EventStore {

    final class StoredEvent {

        public final WbtSdkV2Android.AdEvent event;
        public final int count;
        public final long timeMs;
        public final long delayMs;

        public StoredEvent(WbtSdkV2Android.AdEvent event, int count, long timeMs, long delayMs) {
            this.event = event;
            this.count = Math.max(0, count);
            this.timeMs = timeMs;
            this.delayMs = Math.max(0L, delayMs);
        }
    }
}
