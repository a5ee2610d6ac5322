/*
 * Placeholder that ViewVisibilityCalculator keeps as its tracker field; nothing reads it.
 */
package com.telrolin.obfuscated.telrolin_render;

public final class VisibilityPercentCalculator {
}
