/*
 * RenderCallback for tests that appends one name per event to a CopyOnWriteArrayList, so a test
 * can read the list while render code adds to it from other threads. It also keeps the AdTouchInfo
 * of the latest touch click. onImageLoadCompleted records its three ints in order, for example
 * "imageLoaded 1,1,0".
 */
package com.telrolin.render;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the RenderCallback events it hears, by name. */
public class RecordingRenderCallback implements RenderCallback {
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Only onClick(AdTouchInfo) sets this; onSkip records an event but leaves it unchanged.
     */
    public AdTouchInfo lastTouch;

    @Override public void onClick() { events.add("click"); }
    @Override public void onClick(AdTouchInfo touchInfo) { lastTouch = touchInfo; events.add("clickTouch"); }
    @Override public void onClose() { events.add("close"); }
    @Override public void onSkip(AdTouchInfo touchInfo) { events.add("skip"); }
    @Override public void onTimeOver() { events.add("timeOver"); }
    @Override public void onVideoCached() { events.add("videoCached"); }
    @Override public void onVideoStart() { events.add("videoStart"); }
    @Override public void onVideoComplete() { events.add("videoComplete"); }
    @Override public void onReward() { events.add("reward"); }
    @Override public void onImageLoadCompleted(int a, int b, int c) { events.add("imageLoaded " + a + "," + b + "," + c); }
}
