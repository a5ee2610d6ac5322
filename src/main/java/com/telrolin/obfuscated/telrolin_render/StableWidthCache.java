/*
 * Process-wide cache of stable widths per Context, keyed inside by screen width, base width and
 * threshold. AdaptiveSizeCalculator locks the map itself.
 */
package com.telrolin.obfuscated.telrolin_render;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class StableWidthCache {
    public static final WeakHashMap<Context, Map<String, Integer>> byContext = new WeakHashMap<>();
}
