/*
 * Time and request budget of one HTML/MRAID load. The clock runs from construction: remainingAt
 * subtracts the time since startedAt while running. HtmlMraidAdView reads and writes every field
 * while synchronized on the budget.
 */
package com.telrolin.obfuscated.telrolin_mraid;

public final class LoadBudget {
    public static final int MAX_REQUESTS = 32;
    public static final int MAX_REDIRECTS = 5;

    public boolean expired;
    public boolean deferred;
    public boolean running;
    public int requestCount;
    public int maxRequests = MAX_REQUESTS;
    public int redirectCount;
    public int maxRedirects = MAX_REDIRECTS;
    public long remainingMs;
    public long startedAt;

    public LoadBudget(int timeoutMs, long now) {
        this.remainingMs = timeoutMs;
        this.startedAt = now;
        this.running = true;
    }

    public long remainingAt(long now) {
        return running ? remainingMs - (now - startedAt) : remainingMs;
    }
}
