/*
 * Decides when an ad view has stayed visible long enough to count as an exposure, then fires the
 * session's callback. track registers one ExposureEntry per session id, replacing any earlier one,
 * and registers it as the view's attach listener. Each check measures the visible percent, counts
 * consecutive qualifying checks, starts a timer, and fires once minDurationMs has passed, polling
 * every 100 ms until then. Pause, detach and stop cancel the pending check; pause and detach first
 * give a running visibility period a last chance through tryExpose. The shared map and set use no
 * locking, and all work runs on the calling or scheduler thread.
 */
package com.telrolin.render;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.telrolin.core.AdSession;
import com.telrolin.obfuscated.telrolin_render.ExposureState;

import java.util.HashMap;
import java.util.HashSet;

public final class DefaultExposureTracker implements ExposureTracker {
    public final Scheduler scheduler;
    public final ViewVisibilityCalculator calculator;
    public final TimeSource timeSource;
    public final AttachChecker attachChecker;
    /**
     * Holds session ids that have fired under an onlyOnce rule. It is cleared only by stop, which
     * includes the stop at the start of track, so later checks and attach events for that id are
     * ignored until then.
     */
    public final HashSet<String> exposedSessions;
    /**
     * Maps a session id to its live entry; there is at most one entry per id because track stops
     * the old one first.
     */
    public final HashMap<String, ExposureEntry> entries;

    public static final TimeSource DEFAULT_TIME_SOURCE = new TimeSource() {
    };

    public static final AttachChecker DEFAULT_ATTACH_CHECKER = new AttachChecker() {
        public final boolean isAttached(View view) {
            // A null view counts as detached.
            return view != null && view.isAttachedToWindow();
        }
    };

    public DefaultExposureTracker() {
        this(HandlerScheduler.forMainLooper(), new ViewVisibilityCalculator());
    }

    public DefaultExposureTracker(Scheduler scheduler, ViewVisibilityCalculator calculator) {
        this(scheduler, calculator, 0);
    }

    public DefaultExposureTracker(Scheduler scheduler, ViewVisibilityCalculator calculator, int dummy) {
        // Both collections start empty, and the time source and attach checker are always the
        // defaults.
        this.exposedSessions = new HashSet<>();
        this.entries = new HashMap<>();
        this.scheduler = scheduler;
        this.calculator = calculator;
        this.timeSource = DEFAULT_TIME_SOURCE;
        this.attachChecker = DEFAULT_ATTACH_CHECKER;
    }

    @Override
    public final void track(AdSession session, View view, ExposureRule rule, ExposureCallback callback) {
        if (session == null || view == null || callback == null) return;

        String sessionId = session.sessionId;
        // Stopping first cancels the previous entry's task and listener and forgets a past
        // exposure, so re-tracking a session lets it expose again.
        this.stop(sessionId);

        // Apply default rule if none provided
        ExposureRule effectiveRule;
        if (rule == null) {
            effectiveRule = new ExposureRule();
        } else {
            effectiveRule = rule;
        }

        ExposureEntry entry = new ExposureEntry(sessionId, view, effectiveRule, callback);
        this.entries.put(sessionId, entry);

        try {
            // The listener is added whether or not the view is attached yet, so a later attach
            // starts the checks; if adding fails, only an already attached view gets checked.
            view.addOnAttachStateChangeListener(entry);
        } catch (Throwable ignored) {
        }

        // Check if view is already attached
        boolean isAttached = false;
        try {
            isAttached = this.attachChecker.isAttached(view);
        } catch (Throwable ignored) {
        }

        // An unattached view gets no check until onViewAttachedToWindow runs.
        if (isAttached) {
            this.scheduleCheck(entry, 0);
        }
    }

    @Override
    public final void stop(String sessionId) {
        if (sessionId == null) return;

        // The id is forgotten even when no entry exists for it.
        this.exposedSessions.remove(sessionId);

        ExposureEntry entry;

        entry = this.entries.remove(sessionId);

        if (entry != null) {
            // Cancel scheduled task
            if (entry.checkTask != null) {
                try {
                    this.scheduler.cancel(entry.checkTask);
                } catch (Throwable ignored) {
                }
            }

            // Remove the listener
            if (entry.view != null) {
                try {
                    entry.view.removeOnAttachStateChangeListener(entry);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public final void pause(String sessionId) {
        ExposureEntry entry;

        entry = this.entries.get(sessionId);

        if (entry != null) {
            // Skip pause if the entry was just exposed and released
            if (this.tryExpose(entry)) return;

            entry.paused = true;
            // Resetting means that after resume the visible-check count and the timer start again
            // from zero.
            entry.exposureState.reset();

            if (entry.checkTask != null) {
                try {
                    this.scheduler.cancel(entry.checkTask);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public final void resume(String sessionId) {
        ExposureEntry entry;

        entry = this.entries.get(sessionId);

        if (entry != null) {
            // Only an entry that was paused through pause is restarted, with an immediate check.
            if (entry.paused) {
                entry.paused = false;
                this.scheduleCheck(entry, 0);
            }
        }
    }

    /**
     * The same checkTask is cancelled before it is reposted, so each entry has at most one pending
     * check.
     */
    public final void scheduleCheck(ExposureEntry entry, int delay) {
        if (entry == null) return;

        // Skip if paused
        if (entry.paused) return;

        // Cancel previous task
        if (entry.checkTask != null) {
            try {
                this.scheduler.cancel(entry.checkTask);
            } catch (Throwable ignored) {
            }
        }

        // Schedule new task
        int finalDelay = Math.max(delay, 0);

        boolean scheduled = false;
        try {
            scheduled = this.scheduler.postDelayed(finalDelay, entry.checkTask);
        } catch (Throwable ignored) {
        }

        // If scheduling failed and delay is 0, run synchronously
        if (!scheduled && finalDelay == 0) {
            entry.checkTask.run();
        }
    }

    /**
     * Decides exposure from the state gathered so far without measuring visibility again. It
     * returns true only when an onlyOnce rule fired, and false for repeating rules even after the
     * callback ran.
     */
    public final boolean tryExpose(ExposureEntry entry) {
        if (entry == null) return false;

        // Check if already exposed/released
        if (entry.rule.onlyOnce && this.exposedSessions.contains(entry.sessionId)) {
            return false;
        }

        // Check render readiness
        boolean renderReady = true;
        // A view that is a RenderLifecycleController can block exposure; if it is not ready, the
        // gathered progress is discarded.
        if (entry.view instanceof RenderLifecycleController) {
            RenderLifecycleController controller = (RenderLifecycleController) entry.view;
            renderReady = controller.isReadyForExposure();
        }

        if (!renderReady) {
            // Reset visibility tracking
            entry.exposureState.reset();
            return false;
        }

        ExposureState state = entry.exposureState;
        long currentTime = System.currentTimeMillis();
        ExposureRule effectiveRule = entry.rule;
        if (effectiveRule == null) {
            effectiveRule = new ExposureRule();
        }

        // Only an already started visibility period can satisfy the minimum duration here
        boolean satisfied = false;
        // A visibleSinceMs of -1 means no period has started. For example, with minDurationMs 1000
        // and a period started at 5000 ms, a pause at 6200 ms gives 1200 ≥ 1000 and fires.
        if ((!effectiveRule.onlyOnce || !state.exposed) && state.visibleSinceMs != -1L) {
            int minDuration = Math.max(effectiveRule.minDurationMs, 0);
            if (currentTime - state.visibleSinceMs >= minDuration) {
                if (effectiveRule.onlyOnce) {
                    state.exposed = true;
                }
                satisfied = true;
            }
        }
        if (!satisfied) return false;

        // Mark as exposed
        if (entry.rule.onlyOnce) {
            // The session is recorded before the callback, so a check or attach event reached
            // during the callback already sees it as done.
            this.exposedSessions.add(entry.sessionId);
        }

        // Notify
        try {
            entry.callback.onExposure();
        } catch (Throwable ignored) {
        } finally {
            // Release happens even if the callback throws, so an onlyOnce entry never keeps
            // polling after firing.
            if (entry.rule.onlyOnce) {
                this.release(entry);
            }
        }

        return entry.rule.onlyOnce;
    }


    /**
     * Detaches the entry from the map, scheduler and view. exposedSessions is left alone, so the
     * session stays marked as exposed.
     */
    public final void release(ExposureEntry entry) {
        if (entry == null) return;

        // Remove from map if it's the same instance
        ExposureEntry stored;

        stored = this.entries.get(entry.sessionId);

        // The map entry is removed only if it is still this instance, so a stale entry cannot
        // evict a newer one that track registered under the same id.
        if (stored == entry) {
            this.entries.remove(entry.sessionId);
        }

        // Cancel pending task
        if (entry.checkTask != null) {
            try {
                this.scheduler.cancel(entry.checkTask);
            } catch (Throwable ignored) {
            }
        }

        // Remove view listener
        if (entry.view != null) {
            try {
                entry.view.removeOnAttachStateChangeListener(entry);
            } catch (Throwable ignored) {
            }
        }
    }

    public interface Scheduler {
        /**
         * Returns whether the task was accepted; false with zero delay makes scheduleCheck run the
         * task inline.
         */
        boolean postDelayed(int delayMillis, Runnable task);

        void cancel(Runnable task);
    }

    public interface TimeSource {

    }

    /**
     * Checks if a view is attached to its window
     */
    public interface AttachChecker {
        boolean isAttached(View view);
    }

    public static final class HandlerScheduler implements Scheduler {
        public final Handler handler;

        public static Scheduler forMainLooper() {
            try {
                Looper looper = Looper.getMainLooper();
                // Falls back to a scheduler that accepts nothing when there is no main looper or
                // building the Handler throws.
                return looper == null ? NoOpScheduler.INSTANCE : new HandlerScheduler(new Handler(looper));
            } catch (Throwable ignored) {
                return NoOpScheduler.INSTANCE;
            }
        }

        public HandlerScheduler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public final boolean postDelayed(int delayMillis, Runnable task) {
            // Handler takes the task first and a long delay, so the int is widened.
            return this.handler.postDelayed(task, delayMillis);
        }

        @Override
        public final void cancel(Runnable task) {
            this.handler.removeCallbacks(task);
        }
    }

    public static final class NoOpScheduler implements Scheduler {
        public static final NoOpScheduler INSTANCE = new NoOpScheduler();

        @Override
        public final boolean postDelayed(int delayMillis, Runnable task) {
            return false;
        }

        @Override
        public final void cancel(Runnable task) {
        }
    }

    /**
     * Holds one session's tracking state. The same object serves as the attach listener, so the
     * instance that was added is also the one removed.
     */
    public final class ExposureEntry implements View.OnAttachStateChangeListener {
        public final DefaultExposureTracker tracker;
        public final String sessionId;
        public final View view;
        public final ExposureRule rule;
        public final ExposureCallback callback;
        public final Runnable checkTask;
        public boolean paused;
        public final ExposureState exposureState;

        public ExposureEntry(String sessionId, View view, ExposureRule rule, ExposureCallback callback) {
            this.tracker = DefaultExposureTracker.this;
            this.exposureState = new ExposureState();
            this.sessionId = sessionId;
            this.view = view;
            this.rule = rule;
            this.callback = callback;
            // The method reference is made once, because Handler.removeCallbacks matches by
            // identity; a new reference per post could never be cancelled.
            this.checkTask = this::runCheck;
        }

        private void runCheck() {
            if (this.paused) return;

            // A session that has already fired under onlyOnce stops polling here.
            if (this.rule.onlyOnce && tracker.exposedSessions.contains(this.sessionId)) return;

            boolean canTrack = true;

            if (this.view instanceof RenderLifecycleController) {
                canTrack = ((RenderLifecycleController) this.view).isReadyForExposure();
            }

            double visibilityPercent = 0.0;

            if (canTrack) {
                visibilityPercent = tracker.calculator.visiblePercent(this.view);
            }

            // A view that is not ready counts as not visible, which resets progress below.
            boolean meetsCondition = canTrack &&
                    visibilityPercent >= this.rule.minVisiblePercent;

            // Update exposure state

            ExposureState state;
            long currentTime;

            state = this.exposureState;
            currentTime = System.currentTimeMillis();
            ExposureRule effectiveRule = this.rule;
            if (effectiveRule == null) {
                effectiveRule = new ExposureRule();
            }

            boolean satisfied = false;
            // When an onlyOnce rule has already fired, the state is left untouched.
            if (!effectiveRule.onlyOnce || !state.exposed) {
                if (!meetsCondition) {
                    state.reset();
                } else {
                    // The visibility period starts after enough consecutive visible checks
                    boolean started = true;
                    // With requiredVisibleChecks 3 and checks every 100 ms, the third consecutive
                    // visible check sets visibleSinceMs; with minDurationMs 1000 the callback
                    // fires about 1000 ms later. Values below 1 act as 1, and a minDurationMs of 0
                    // fires on the check that starts the period.
                    if (state.visibleSinceMs == -1L) {
                        state.visibleChecks++;
                        if (state.visibleChecks < Math.max(effectiveRule.requiredVisibleChecks, 1)) {
                            started = false;
                        } else {
                            state.visibleSinceMs = currentTime;
                        }
                    }
                    if (started) {
                        int minDuration = Math.max(effectiveRule.minDurationMs, 0);
                        if (currentTime - state.visibleSinceMs >= minDuration) {
                            if (effectiveRule.onlyOnce) {
                                state.exposed = true;
                            }
                            satisfied = true;
                        }
                    }
                }
            }

            if (satisfied) {
                if (this.rule.onlyOnce) {
                    tracker.exposedSessions.add(this.sessionId);
                }

                try {
                    this.callback.onExposure();
                } catch (Throwable ignored) {
                } finally {
                    if (this.rule.onlyOnce) {
                        tracker.release(this);
                    }
                }

                // An onlyOnce entry has been released, so it is not rescheduled.
                if (this.rule.onlyOnce) return;

                // Reset state if not onlyOnce
                this.exposureState.reset();
            }

            // Polling continues every 100 ms whether or not this check was visible, until a pause,
            // detach, stop or release.
            tracker.scheduleCheck(this, 100);
        }


        public final void onViewAttachedToWindow(View v) {
            // A paused entry waits for resume instead of restarting on attach.
            if (this.paused) return;

            if (tracker.exposedSessions.contains(this.sessionId)) return;

            // Each attach starts counting from zero, because visibility before the detach does not
            // carry over.
            this.exposureState.reset();
            tracker.scheduleCheck(this, 0);
        }

        public final void onViewDetachedFromWindow(View v) {
            // After a detach the listener stays registered and paused stays false, so reattaching
            // restarts the checks.
            if (tracker.tryExpose(this)) return;

            this.exposureState.reset();

            DefaultExposureTracker owner = this.tracker;

            Runnable task;
            task = this.checkTask;
            if (task != null) {
                try {
                    owner.scheduler.cancel(task);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
