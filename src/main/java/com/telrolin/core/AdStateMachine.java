/*
 * Enforces a fixed lifecycle for ad sessions: a static table maps each state to the states it may
 * move to, and transit checks the session's current state against that table before writing the
 * new one. Every non-terminal state may also jump to FAILED or DESTROYED, while CLOSED, COMPLETED
 * and FAILED lead only to DESTROYED.
 */
package com.telrolin.core;

import com.telrolin.sdk.WbtErrorCode;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * 广告会话状态机
 */
public final class AdStateMachine {

    /**
     * 状态流转表
     */
    public static final EnumMap<AdState, EnumSet<AdState>> transitions = new EnumMap<>(AdState.class);

    static {
        // Each step on the main path allows only its single successor, so no stage can be skipped;
        // for example, BIDDING cannot go straight to LOADED.
        defineTransitions(AdState.CREATED,
                AdState.INIT_CHECKING, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.INIT_CHECKING,
                AdState.STRATEGY_LOADING, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.STRATEGY_LOADING,
                AdState.STRATEGY_READY, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.STRATEGY_READY,
                AdState.SOURCE_LOADING, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.SOURCE_LOADING,
                AdState.BIDDING, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.BIDDING,
                AdState.WINNER_SELECTED, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.WINNER_SELECTED,
                AdState.RENDERING, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.RENDERING,
                AdState.LOADED, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.LOADED,
                AdState.SHOWING, AdState.FAILED, AdState.DESTROYED);
        // After SHOWING a session may close without an impression. COMPLETED is reachable only
        // from IMPRESSION, not from CLICKED.
        defineTransitions(AdState.SHOWING,
                AdState.IMPRESSION, AdState.CLOSED, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.IMPRESSION,
                AdState.CLICKED, AdState.CLOSED, AdState.COMPLETED, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.CLICKED,
                AdState.CLOSED, AdState.FAILED, AdState.DESTROYED);
        defineTransitions(AdState.CLOSED,
                AdState.DESTROYED);
        defineTransitions(AdState.COMPLETED,
                AdState.DESTROYED);
        defineTransitions(AdState.FAILED,
                AdState.DESTROYED);
        // DESTROYED gets an empty set, so the lookup in transit finds a set here rather than null.
        defineTransitions(AdState.DESTROYED);
    }

    public static void defineTransitions(AdState from, AdState... targets) {
        // EnumSet.of needs at least one element, which is why the empty case is handled apart.
        // targets[0] also appears in the varargs array, and the set drops the duplicate.
        transitions.put(from, targets.length == 0 ? EnumSet.noneOf(AdState.class) : EnumSet.of(targets[0], targets));
    }

    /**
     * 校验并推进会话状态。
     */
    public synchronized void transit(AdSession session, AdState toState) {
        // The checks run in order: null arguments, then a destroyed session, then the table. Each
        // failure throws a WbtException with UNKNOWN and leaves state unchanged.
        if (session == null || toState == null) {
            throw new WbtException(WbtErrorCode.UNKNOWN, "session or target state is null");
        }
        if (session.state == AdState.DESTROYED && toState != AdState.DESTROYED) {
            throw new WbtException(WbtErrorCode.UNKNOWN, "session is destroyed");
        }
        EnumSet<AdState> allowed = transitions.get(session.state);
        if (allowed == null || !allowed.contains(toState)) {
            throw new WbtException(WbtErrorCode.UNKNOWN,
                    "illegal state transition: " + session.state + " -> " + toState);
        }
        session.state = toState;
    }
}
