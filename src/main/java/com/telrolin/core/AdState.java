/*
 * Ordered lifecycle stages of an ad session; AdStateMachine defines which stage may follow which.
 */
package com.telrolin.core;

/**
 * 广告会话状态
 */
public enum AdState {
    CREATED,
    INIT_CHECKING,
    STRATEGY_LOADING,
    STRATEGY_READY,
    SOURCE_LOADING,
    BIDDING,
    WINNER_SELECTED,
    RENDERING,
    LOADED,
    SHOWING,
    IMPRESSION,
    CLICKED,
    CLOSED,
    COMPLETED,
    FAILED,
    DESTROYED
}
