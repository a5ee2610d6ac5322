/*
 * Single-method handle that exposes cancel for a task.
 */
package com.telrolin.obfuscated.telrolin_core;

/**
 * Cancelable task handle.
 */
public interface Cancelable {

    void cancel();
}
