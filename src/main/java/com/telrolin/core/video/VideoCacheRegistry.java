/*
 * Holds one process-wide VideoCacheProvider in a volatile field; install replaces it, and current
 * returns null until one is installed.
 */
package com.telrolin.core.video;

/**
 * Global video cache provider registry.
 */
public final class VideoCacheRegistry {
    public static volatile VideoCacheProvider provider;

    public static void install(VideoCacheProvider provider) {
        VideoCacheRegistry.provider = provider;
    }

    public static void uninstall(VideoCacheProvider provider) {
        // The identity check stops a stale caller from removing a newer provider.
        if (VideoCacheRegistry.provider == provider) {
            VideoCacheRegistry.provider = null;
        }
    }

    public static VideoCacheProvider current() {
        return provider;
    }
}
