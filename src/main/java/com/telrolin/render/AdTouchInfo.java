/*
 * Mutable record of one touch: local and absolute down and up points, their times in ms, and the
 * slot size.
 */
package com.telrolin.render;

public final class AdTouchInfo {
    public float downX;
    public float downY;
    public float upX;
    public float upY;
    public float absDownX;
    public float absDownY;
    public float absUpX;
    public float absUpY;
    public long downTimeMs;
    public long upTimeMs;
    public int slotWidth;
    public int slotHeight;
}
