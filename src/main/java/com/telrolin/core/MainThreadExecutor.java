/*
 * Runs tasks either on a supplied Executor or, when none is given, on the Android main thread
 * through a Handler. Whenever scheduling is impossible, it falls back to running the task
 * synchronously on the calling thread.
 */
package com.telrolin.core;

import android.os.Handler;
import android.os.Looper;

import com.telrolin.obfuscated.telrolin_core.FlaggedRunnable;

import java.util.concurrent.Executor;

/**
 * 主线程/线程池任务调度器
 * <p>
 * 如果指定{@link Executor}则将任务提交到其中，如果未指定则调用{@link Handler#post(Runnable)}提交到主线程
 */
public final class MainThreadExecutor {

    public final Executor executor;
    public final Handler mainHandler;

    public MainThreadExecutor() {
        this(null);
    }

    public MainThreadExecutor(Executor executor) {
        this.executor = executor;
        Handler handler = null;
        // A handler is created only when no executor is given. If the main looper cannot be
        // obtained, mainHandler stays null and execute runs every task inline.
        if (executor == null) {
            try {
                handler = new Handler(Looper.getMainLooper());
            } catch (Throwable ignored) {
                handler = null;
            }
        }
        this.mainHandler = handler;
    }

    public void execute(Runnable task) {
        if (task == null) {
            return;
        }
        if (executor != null) {
            // 标记任务是否已开始执行，提交失败时据此决定重新抛出还是直接执行
            boolean[] started = new boolean[1];
            Runnable flaggedTask = new FlaggedRunnable(started, task);
            try {
                executor.execute(flaggedTask);
            } catch (Throwable thrown) {
                // 任务已开始时不再回退执行，避免重复执行
                if (started[0]) {
                    if (thrown instanceof RuntimeException) {
                        throw (RuntimeException) thrown;
                    } else if (thrown instanceof Error) {
                        throw (Error) thrown;
                    }
                    throw new RuntimeException(thrown);
                }
                // A task rejected before it starts, for example by a shut-down pool, runs on the
                // caller's thread instead of being dropped.
                task.run();
            }
            return;
        }
        if (mainHandler != null) {
            boolean onMainThread;
            try {
                // A task submitted from the main thread runs immediately instead of being posted.
                // The same happens when the looper check throws.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
            } catch (Throwable mainThreadUnavailable) {
                onMainThread = true;
            }
            if (!onMainThread) {
                try {
                    // post returns false when the looper is quitting, and execution then falls
                    // through to the inline run.
                    if (mainHandler.post(task)) {
                        return;
                    }
                } catch (Throwable ignored) {
                    // post 失败时直接执行
                }
            }
        }
        task.run();
    }
}
