/*
 * A plain mutable holder for feed insertion settings; the list and adapter are untyped Objects.
 */
package com.telrolin.sdk;

/**
 * Feed list ad insertion policy configuration.
 */
public final class WbtFeedListConfig {
    public Object recyclerView;
    public Object contentAdapter;
    public int insertEvery;
    public int preloadCount;
}
