package com.telrolin.obfuscated.telrolin_core;

/**
 * Marker interface.
 */
public interface ConcurrentMarker {
}
