/*
 * Process-wide single slot for the optional rich media renderer, updated atomically. install
 * overwrites the slot unconditionally, installIfAbsent lets only the first candidate claim an
 * empty slot, and uninstall clears the slot only when the given instance is still the current one.
 */
package com.telrolin.render;

import java.util.concurrent.atomic.AtomicReference;

/** Registry for optional HTML/MRAID rendering. */
public final class RichMediaRendererRegistry {
    public static final AtomicReference<RichMediaRenderer> renderer = new AtomicReference<>();

    public static boolean install(RichMediaRenderer candidate) {
        if (candidate == null) return false;
        renderer.set(candidate);
        return true;
    }

    /** Installs only when empty; returns true for the owner and for the already-installed owner. */
    public static boolean installIfAbsent(RichMediaRenderer candidate) {
        if (candidate == null) return false;
        RichMediaRenderer current = renderer.get();
        // If two callers race on an empty slot, compareAndSet lets only one succeed, and the other
        // gets false.
        return current == candidate || current == null && renderer.compareAndSet(null, candidate);
    }

    public static boolean isAvailable() { return renderer.get() != null; }

    public static boolean isInstalled(RichMediaRenderer candidate) {
        return candidate != null && renderer.get() == candidate;
    }

    public static void uninstall(RichMediaRenderer candidate) {
        if (candidate != null) renderer.compareAndSet(candidate, null);
    }
}
