/*
 * Lists the trading modes a placement strategy can run under.
 */
package com.telrolin.core.strategy;

/**
 * 交易模式: 瀑布式, 并发, 竞价
 */
public enum AuctionMode {
    WATERFALL,
    PARALLEL,
    BIDDING
}
