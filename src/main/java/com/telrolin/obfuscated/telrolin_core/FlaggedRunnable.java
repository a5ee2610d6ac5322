/*
 * Wraps a Runnable so that running it first sets element 0 of a shared boolean array, which lets
 * the array's holder see the task started even if the delegate throws.
 */
package com.telrolin.obfuscated.telrolin_core;

/**
 * Marks that the task has been executed and then delegates.
 */
public final class FlaggedRunnable implements Runnable {

    public final boolean[] flag;
    public final Runnable delegate;

    public FlaggedRunnable(boolean[] flag, Runnable delegate) {
        this.flag = flag;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        flag[0] = true;
        delegate.run();
    }
}
