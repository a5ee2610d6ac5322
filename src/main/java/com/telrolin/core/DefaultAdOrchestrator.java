/*
 * Runs each ad session through the SDK's parts, moving it through AdStateMachine step by step:
 * request and privacy checks (and, once the SDK V2 session and config have been renewed, the SDK
 * V2 placement policy), the placement strategy, every supplier's adapter (created, initialized and
 * loaded within the timeout), the auction, the render and then, on show, exposure tracking. A
 * failure moves the session to FAILED and reaches the host's onError once. Every step after a
 * network answer runs on the main thread, and so do the host callbacks. Preloads stop at the
 * selected winner, which a later load of the same placement and ad type renders. SessionBridge is
 * the RenderCallback the render engine gets: it reports each event (video and reward reports once
 * SHOW has been reported) and forwards it to the host callback that has it, splash events only for
 * splash sessions; a close is heard once and takes down a view that the SDK put into the
 * activity's content. Ad is the WbtAd the host gets.
 */
package com.telrolin.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.telrolin.bidding.AuctionCallback;
import com.telrolin.bidding.AuctionResult;
import com.telrolin.bidding.BidRequest;
import com.telrolin.bidding.BiddingCapableAdapter;
import com.telrolin.bidding.BidResult;
import com.telrolin.bidding.DefaultBiddingEngine;
import com.telrolin.core.log.WbtLog;
import com.telrolin.core.privacy.PrivacyGate;
import com.telrolin.core.protocol.SdkV2Client;
import com.telrolin.core.protocol.SdkV2PlacementPolicy;
import com.telrolin.core.protocol.SdkV2SessionStore;
import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.source.AdSourceAdapter;
import com.telrolin.core.source.AdapterEvent;
import com.telrolin.core.source.AdapterInitCallback;
import com.telrolin.core.source.AdapterLoadCallback;
import com.telrolin.core.source.AdapterRegistry;
import com.telrolin.core.source.BiddingResultNotifier;
import com.telrolin.core.source.SplashMiniWindowAdapter;
import com.telrolin.core.strategy.DisplayStyle;
import com.telrolin.core.strategy.PlacementStrategy;
import com.telrolin.core.strategy.RemoteStrategyRepository;
import com.telrolin.core.strategy.StrategyCallback;
import com.telrolin.core.strategy.SupplierConfig;
import com.telrolin.nativeads.NativeAdViewValidator;
import com.telrolin.render.AdMaterial;
import com.telrolin.render.AdTouchInfo;
import com.telrolin.render.CompanionAd;
import com.telrolin.render.DefaultExposureTracker;
import com.telrolin.render.DefaultRenderEngine;
import com.telrolin.render.ExposureRule;
import com.telrolin.render.ImageAsset;
import com.telrolin.render.RenderCallback;
import com.telrolin.render.RenderRequest;
import com.telrolin.render.RenderedAd;
import com.telrolin.report.DefaultReportEngine;
import com.telrolin.report.ReportEvent;
import com.telrolin.report.ReportEventType;
import com.telrolin.sdk.WbtAd;
import com.telrolin.sdk.WbtAdCallback;
import com.telrolin.sdk.WbtAdPreloadCallback;
import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtBid;
import com.telrolin.sdk.WbtBidCallback;
import com.telrolin.sdk.WbtConsentConfig;
import com.telrolin.sdk.WbtContentVideoCompanionView;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtFeedCallback;
import com.telrolin.sdk.WbtInitConfig;
import com.telrolin.sdk.WbtInteractionCallback;
import com.telrolin.sdk.WbtNativeAdData;
import com.telrolin.sdk.WbtNativeAdViewBinding;
import com.telrolin.sdk.WbtNoOpAdCallback;
import com.telrolin.sdk.WbtRenderCallback;
import com.telrolin.sdk.WbtRenderMode;
import com.telrolin.sdk.WbtReward;
import com.telrolin.sdk.WbtRewardCallback;
import com.telrolin.sdk.WbtSplashCallback;
import com.telrolin.sdk.WbtVideoCallback;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each load, loadAndShow or preload builds an Entry, registers it, and continues on the main
 * thread. Every later step first moves the session through advance, so a session that was
 * destroyed or failed in the meantime simply stops at its next step instead of calling back.
 */
public final class DefaultAdOrchestrator implements AdOrchestrator {
    /** Ad types that render into the activity's content view when the request has no container. */
    public static final EnumSet<WbtAdType> FULL_SCREEN_TYPES = EnumSet.of(WbtAdType.SPLASH,
            WbtAdType.REWARD_VIDEO, WbtAdType.INTERSTITIAL, WbtAdType.FULLSCREEN_VIDEO);

    public final Context appContext;
    /**
     * Volatile, so a new config becomes visible to later loads. checkPolicy reads it once, so one
     * request is checked against a single config.
     */
    public volatile WbtInitConfig config;
    public final InitGuard initGuard = new InitGuard();
    public final PrivacyGate privacyGate;
    public final AdStateMachine stateMachine = new AdStateMachine();
    public final RemoteStrategyRepository strategyRepository;
    public final AdapterRegistry adapterRegistry;
    public final DefaultBiddingEngine biddingEngine;
    public final DefaultRenderEngine renderEngine;
    public final DefaultExposureTracker exposureTracker;
    public final DefaultReportEngine reportEngine;
    /**
     * Adapter, strategy and refresh answers are posted here before they touch an Entry. Its
     * mainHandler also carries each session's source timeout.
     */
    public final MainThreadExecutor mainThread;
    /** Set by TelroLin.init in SDK V2 mode; each load lets it renew the session and config. */
    public volatile SdkV2Client sdkV2Client;
    /** Live sessions by session id. */
    public final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /** Preloaded winners by RemoteStrategyRepository.buildCacheKey. */
    public final Map<String, Entry> preloaded = new ConcurrentHashMap<>();

    public DefaultAdOrchestrator(Context context, WbtInitConfig config, PrivacyGate privacyGate,
                                 RemoteStrategyRepository strategyRepository, AdapterRegistry adapterRegistry,
                                 DefaultBiddingEngine biddingEngine, DefaultRenderEngine renderEngine,
                                 DefaultExposureTracker exposureTracker, DefaultReportEngine reportEngine,
                                 MainThreadExecutor mainThread) {
        // Only the application context is kept, so the orchestrator holds no activity; adapters
        // are initialized with it.
        this.appContext = context.getApplicationContext();
        this.config = config;
        this.privacyGate = privacyGate;
        this.strategyRepository = strategyRepository;
        this.adapterRegistry = adapterRegistry;
        this.biddingEngine = biddingEngine;
        this.renderEngine = renderEngine;
        this.exposureTracker = exposureTracker;
        this.reportEngine = reportEngine;
        this.mainThread = mainThread;
    }

    /** One session's host callbacks, adapters and progress. */
    public final class Entry {
        public AdSession session;
        public WbtAdCallback callback;
        public WbtAdPreloadCallback preloadCallback;
        /**
         * True only for loadAndShow; render then calls show as soon as the session is LOADED.
         */
        public boolean showAfterLoad;
        public final Ad ad;
        public final SessionBridge bridge;
        public final List<AdSourceAdapter> adapters = new ArrayList<>();
        /**
         * Adapter events that arrive before LOADED wait here; render replays them in arrival
         * order.
         */
        public final List<AdapterEvent> pendingEvents = new ArrayList<>();
        /** Video and reward reports made before the session's SHOW was reported. */
        public final List<ReportEventType> heldReports = new ArrayList<>();
        /**
         * The group the render request used, either the host's container or the activity's
         * content. show adds the rendered view to it. It stays null for ads that are shown
         * directly or drawn by the host.
         */
        public ViewGroup container;
        /**
         * Set by fail and cancelPreload, so the host or preload callback hears onError at most
         * once.
         */
        public boolean finished;
        /**
         * Set by SessionBridge.close so that close, skip and time-over act only once.
         */
        public boolean closed;
        /**
         * Counted down by sourceDone; at zero, loading ends and the auction starts.
         */
        public int pendingSources;
        public int noFills;
        /**
         * The first real, non-no-fill error from any source, or the timeout error. When nothing
         * fills, it becomes the session's failure.
         */
        public WbtError sourceError;
        public Runnable sourceTimeout;
        /**
         * Zero means the preloaded winner never expires.
         */
        public long expiresAtMs;

        Entry(AdSession session) {
            this.session = session;
            // Ad and bridge hold this Entry rather than the session. So when reuse gives a cached
            // entry a new callback, host events still reach the current callback.
            this.ad = new Ad(this);
            this.bridge = new SessionBridge(this);
        }
    }

    @Override
    public void load(AdSession session, WbtAdCallback callback) {
        start(session, callback, null, false);
    }

    @Override
    public void loadAndShow(AdSession session, WbtAdCallback callback) {
        start(session, callback, null, true);
    }

    @Override
    public void preload(AdSession session, WbtAdPreloadCallback callback) {
        start(session, null, callback, false);
    }

    private void start(AdSession session, WbtAdCallback callback, WbtAdPreloadCallback preloadCallback, boolean show) {
        Entry entry = new Entry(session);
        // Preloads pass no callback. The no-op keeps every later entry.callback call free of null
        // checks.
        entry.callback = callback == null ? new WbtNoOpAdCallback() : callback;
        entry.preloadCallback = preloadCallback;
        entry.showAfterLoad = show;
        // The entry is registered before the step is posted, so a destroy called right after load
        // already finds it.
        entries.put(session.sessionId, entry);
        // From here on, every step of the flow runs on the main thread.
        mainThread.execute(() -> checkRequest(entry));
    }

    private void checkRequest(Entry entry) {
        // A refused move means the session was destroyed before this ran, so nothing more happens.
        if (!advance(entry, AdState.INIT_CHECKING)) {
            return;
        }
        SdkV2Client client = sdkV2Client;
        if (client != null) {
            // The refresh may answer off the main thread, so the policy check is posted back to
            // it.
            client.refresh(() -> mainThread.execute(() -> checkPolicy(entry)));
        } else {
            checkPolicy(entry);
        }
    }

    /** The request, privacy and SDK V2 placement checks, once any SDK V2 refresh has answered. */
    private void checkPolicy(Entry entry) {
        AdSession session = entry.session;
        // The session may have been destroyed or failed while the refresh was pending.
        if (session.state != AdState.INIT_CHECKING) {
            return;
        }
        WbtInitConfig current = config;
        WbtError error = initGuard.checkRequest(session.request, session.adType == WbtAdType.SPLASH, current.sdkV2Enabled);
        if (error == null && !privacyGate.canRequestAds()) {
            // A withdrawn consent gets its own code; any other state that blocks ads is reported
            // as not agreed.
            error = privacyGate.current().state() == WbtConsentConfig.State.WITHDRAWN
                    ? new WbtError(WbtErrorCode.PRIVACY_CONSENT_WITHDRAWN, "consent was withdrawn")
                    : new WbtError(WbtErrorCode.PRIVACY_NOT_AGREED, "consent does not allow ads");
        }
        if (error == null) {
            // The placement policy may return a rewritten request, which the session adopts even
            // when there is no error. Whether this is a preload is passed in as well.
            SdkV2PlacementPolicy.Decision decision = SdkV2PlacementPolicy.apply(session.request, current,
                    SdkV2SessionStore.current(), entry.preloadCallback != null, System.currentTimeMillis());
            error = decision.error;
            session.applyRequest(decision.request);
        }
        if (error != null) {
            fail(entry, error);
            return;
        }
        // REQ_DOWN is reported only after every check has passed, whether the ad then comes from
        // the cache or from a fresh load.
        report(entry, ReportEventType.REQ_DOWN, null, null);
        // A preload never takes from the cache, so preloading again loads a fresh winner, which
        // then replaces the cached one.
        Entry cached = entry.preloadCallback == null ? takePreloaded(session) : null;
        if (cached != null) {
            // A usable cached winner skips the strategy, the sources and the auction entirely.
            reuse(entry, cached);
            return;
        }
        if (!advance(entry, AdState.STRATEGY_LOADING)) {
            return;
        }
        // Both strategy answers are posted to the main thread before they touch the entry.
        strategyRepository.load(session.placementId, session.adType, new StrategyCallback() {
            @Override
            public void onSuccess(PlacementStrategy strategy) {
                mainThread.execute(() -> loadSources(entry, strategy));
            }

            @Override
            public void onError(WbtError error) {
                mainThread.execute(() -> fail(entry, error));
            }
        });
    }

    /** A usable preloaded winner for the session's placement and ad type, taken out of the cache. */
    private Entry takePreloaded(AdSession session) {
        // The cached winner is removed even when it turns out to be unusable, so an expired or
        // disallowed winner is released and never offered again.
        Entry cached = preloaded.remove(RemoteStrategyRepository.buildCacheKey(session.placementId, session.adType));
        if (cached == null) {
            return null;
        }
        if (expired(cached) || !SdkV2PlacementPolicy.allowsPreloadedReuse(session.request)) {
            release(cached);
            return null;
        }
        return cached;
    }

    private static boolean expired(Entry entry) {
        // For example, expiresAtMs 1000 checked at 1001 is expired. An expiresAtMs of 0 never
        // expires.
        return entry.expiresAtMs > 0L && System.currentTimeMillis() > entry.expiresAtMs;
    }

    /** Continues a load with a preloaded winner: its session takes the new request and renders. */
    private void reuse(Entry entry, Entry cached) {
        // The new session is dropped and destroyed. The cached entry keeps its own session, winner
        // and adapters, and takes over the new request and callback.
        entries.remove(entry.session.sessionId);
        stateMachine.transit(entry.session, AdState.DESTROYED);
        cached.session.applyRequest(entry.session.request);
        cached.callback = entry.callback;
        cached.showAfterLoad = entry.showAfterLoad;
        // Clearing the preload callback makes later failures reach the host's onError. It also
        // means cancelPreload no longer matches this entry.
        cached.preloadCallback = null;
        entries.put(cached.session.sessionId, cached);
        render(cached);
    }

    private void loadSources(Entry entry, PlacementStrategy strategy) {
        AdSession session = entry.session;
        // A strategy that is missing or has no suppliers fails with STRATEGY_EMPTY before any
        // adapter is created.
        if (strategy == null || strategy.suppliers == null || strategy.suppliers.isEmpty()) {
            fail(entry, new WbtError(WbtErrorCode.STRATEGY_EMPTY, "strategy has no supplier", session.requestId,
                    session.placementId, null, null));
            return;
        }
        session.strategy = strategy;
        // Two moves are needed here, and a refusal of either one stops the flow.
        if (!advance(entry, AdState.STRATEGY_READY) || !advance(entry, AdState.SOURCE_LOADING)) {
            return;
        }
        // Set before any loadSource call, because loadSource can call sourceDone synchronously
        // when the registry throws. Counting must already be set up by then.
        entry.pendingSources = strategy.suppliers.size();
        // One timer covers the whole batch and uses the longest supplier timeout. For example,
        // suppliers needing 800 ms and 1500 ms give 1500 ms.
        int timeoutMs = 0;
        for (SupplierConfig supplier : strategy.suppliers) {
            timeoutMs = Math.max(timeoutMs, sourceTimeoutMs(session, supplier));
        }
        // Fires only while the session is still loading. It overwrites sourceError with
        // SOURCE_TIMEOUT and ends loading with whatever has filled so far. With no candidates, the
        // session fails with SOURCE_TIMEOUT.
        entry.sourceTimeout = () -> {
            if (session.state == AdState.SOURCE_LOADING) {
                report(entry, ReportEventType.TIMEOUT, null, null);
                entry.sourceError = new WbtError(WbtErrorCode.SOURCE_TIMEOUT, "ad sources timed out",
                        session.requestId, session.placementId, null, null);
                finishSources(entry);
            }
        };
        // Posted before the adapters start, so even an adapter that never answers cannot leave the
        // session hanging.
        mainThread.mainHandler.postDelayed(entry.sourceTimeout, timeoutMs);
        for (SupplierConfig supplier : strategy.suppliers) {
            loadSource(entry, supplier);
        }
    }

    /** The supplier's timeout, else the strategy's, else the request's; SDK V2 caps it. */
    private static int sourceTimeoutMs(AdSession session, SupplierConfig supplier) {
        // For example, a supplier value of 0 and a strategy value of 2000 give 2000. That value is
        // then passed through capRequestTimeout together with the request's own timeout.
        int timeoutMs = supplier.timeoutMs > 0 ? supplier.timeoutMs
                : session.strategy.timeoutMs > 0 ? session.strategy.timeoutMs : session.request.timeoutMs;
        return SdkV2PlacementPolicy.capRequestTimeout(session.request, timeoutMs, session.request.timeoutMs);
    }

    private void loadSource(Entry entry, SupplierConfig supplier) {
        AdSession session = entry.session;
        AdSourceAdapter adapter;
        try {
            // A registry that cannot build an adapter for this channel and ad type counts as a
            // failed source, not as a no-fill.
            adapter = adapterRegistry.create(supplier.channelCode, session.adType);
        } catch (WbtException e) {
            sourceDone(entry, null, e.error, false);
            return;
        }
        // The adapter is kept so that selectWinner can destroy the losers and release or fail can
        // destroy the rest.
        entry.adapters.add(adapter);
        // No ad exists yet, so REQ_UPPER is filled from a candidate built from the supplier config
        // alone.
        report(entry, ReportEventType.REQ_UPPER, supplierCandidate(supplier), null);
        adapter.initialize(appContext, supplier, new AdapterInitCallback() {
            @Override
            public void onSuccess() {
                // Loading starts only after the adapter has initialized; an init error counts as
                // the source's error.
                adapter.load(session, supplier, new AdapterLoadCallback() {
                    @Override
                    public void onLoaded(AdCandidate candidate) {
                        // On the main thread, any field the adapter left empty is filled from the
                        // supplier or the session. This way the auction, the reports and show see
                        // complete candidates.
                        mainThread.execute(() -> {
                            if (candidate.supplierConfig == null) candidate.supplierConfig = supplier;
                            if (candidate.channelCode == null) candidate.channelCode = supplier.channelCode;
                            if (candidate.sourceType == null) candidate.sourceType = supplier.sourceType;
                            if (candidate.adType == null) candidate.adType = session.adType;
                            if (candidate.adapter == null) candidate.adapter = adapter;
                            if (candidate.requestId == null) candidate.requestId = session.requestId;
                            if (candidate.loadedTimeMs <= 0L) candidate.loadedTimeMs = System.currentTimeMillis();
                            sourceDone(entry, candidate, null, false);
                        });
                    }

                    @Override
                    public void onNoFill(WbtError error) {
                        // The no-fill flag keeps this apart from a real error in sourceDone and
                        // finishSources.
                        mainThread.execute(() -> sourceDone(entry, null, error, true));
                    }

                    @Override
                    public void onError(WbtError error) {
                        mainThread.execute(() -> sourceDone(entry, null, error, false));
                    }

                    @Override
                    public void onEvent(AdapterEvent event) {
                        // Adapter events go through onAdapterEvent, which queues them until the
                        // session is LOADED.
                        mainThread.execute(() -> onAdapterEvent(entry, event));
                    }
                });
            }

            @Override
            public void onError(WbtError error) {
                mainThread.execute(() -> sourceDone(entry, null, error, false));
            }
        });
    }

    private static AdCandidate supplierCandidate(SupplierConfig supplier) {
        AdCandidate candidate = new AdCandidate();
        candidate.supplierConfig = supplier;
        candidate.channelCode = supplier.channelCode;
        candidate.sourceType = supplier.sourceType;
        return candidate;
    }

    private void sourceDone(Entry entry, AdCandidate candidate, WbtError error, boolean noFill) {
        // Answers that arrive after the timeout, a failure or a destroy are dropped without
        // counting down.
        if (entry.session.state != AdState.SOURCE_LOADING) {
            return;
        }
        if (candidate != null) {
            entry.session.candidates.add(candidate);
            report(entry, ReportEventType.FILL, candidate, null);
        } else if (noFill) {
            entry.noFills++;
        } else if (entry.sourceError == null) {
            entry.sourceError = error;
            report(entry, ReportEventType.ERROR, null, null);
        }
        // For example, with three suppliers answering fill, no-fill and error, the count goes 3,
        // 2, 1, 0, and the auction runs with one candidate.
        if (--entry.pendingSources <= 0) {
            finishSources(entry);
        }
    }

    private void finishSources(Entry entry) {
        AdSession session = entry.session;
        // The timer is cancelled on every path, including when this call came from the timer
        // itself.
        mainThread.mainHandler.removeCallbacks(entry.sourceTimeout);
        if (session.candidates.isEmpty()) {
            // With no candidates, the session fails with the stored error if a source or the
            // timeout set one; otherwise it fails with SOURCE_NO_FILL. For example, two no-fills
            // give SOURCE_NO_FILL, while a no-fill plus an error gives that error.
            boolean allNoFill = entry.noFills > 0 && entry.sourceError == null;
            fail(entry, allNoFill || entry.sourceError == null
                    ? new WbtError(WbtErrorCode.SOURCE_NO_FILL, "no ad source filled", session.requestId, session.placementId, null, null)
                    : entry.sourceError);
            return;
        }
        if (!advance(entry, AdState.BIDDING)) {
            return;
        }
        BidRequest request = new BidRequest();
        request.requestId = session.requestId;
        request.placementId = session.placementId;
        request.adType = session.adType;
        request.bidFloor = session.strategy.bidFloor;
        request.timeoutMs = session.strategy.timeoutMs;
        // The auction gets a copy, so its work cannot change the session's candidate list.
        request.candidates = new ArrayList<>(session.candidates);
        biddingEngine.auction(request, new AuctionCallback() {
            @Override
            public void onSuccess(AuctionResult result) {
                selectWinner(entry, result);
            }

            @Override
            public void onError(WbtError error) {
                fail(entry, error);
            }
        });
    }

    private void selectWinner(Entry entry, AuctionResult result) {
        AdSession session = entry.session;
        AdCandidate winner = result.winner;
        // The auction's final price is stored on the winner, so bidResult, the budget deduction at
        // impression and the host's WbtBid all use it.
        winner.finalPrice = result.finalPrice;
        session.winner = winner;
        if (!advance(entry, AdState.WINNER_SELECTED)) {
            return;
        }
        // The host hears the bid before any adapter hears that it won or lost.
        if (entry.callback instanceof WbtBidCallback) {
            ((WbtBidCallback) entry.callback).onBid(new WbtBid(session.requestId, session.placementId, session.adType,
                    winner.channelCode, winner.supplierConfig == null ? null : winner.supplierConfig.upstreamPlacementId,
                    result.finalPrice, winner.strategyPrice, winner.advertiserPrice, winner.priceSource));
        }
        // An adapter may implement either notification interface or both, and each one it
        // implements is called.
        if (winner.adapter instanceof BiddingResultNotifier) {
            ((BiddingResultNotifier) winner.adapter).onBiddingWin(session, winner, result.losers);
        }
        if (winner.adapter instanceof BiddingCapableAdapter) {
            ((BiddingCapableAdapter) winner.adapter).notifyWin(session, bidResult(winner));
        }
        for (AdCandidate loser : result.losers) {
            if (loser.adapter instanceof BiddingResultNotifier) {
                ((BiddingResultNotifier) loser.adapter).onBiddingLoss(session, loser, winner);
            }
            if (loser.adapter instanceof BiddingCapableAdapter) {
                ((BiddingCapableAdapter) loser.adapter).notifyLoss(session, bidResult(winner), bidResult(loser));
            }
            // Every loser is reported as FILTER_FILL after its adapter has been told about the
            // loss.
            report(entry, ReportEventType.FILTER_FILL, loser, null);
        }
        // Only the winner's adapter stays alive, because show and release still need it.
        for (AdSourceAdapter adapter : entry.adapters) {
            if (adapter != winner.adapter) {
                adapter.destroy(session);
            }
        }
        // For a preload, rendering waits. The entry leaves entries and waits in preloaded until a
        // later load of the same placement and type reuses it.
        if (entry.preloadCallback != null) {
            entries.remove(session.sessionId);
            // A policy TTL of 0 or more wins. A negative value means the policy sets none, so the
            // winner's supplier TTL is used if positive, else the strategy's. For example, -1, 0
            // and 300000 make the winner expire five minutes from now.
            long ttlMs = SdkV2PlacementPolicy.cacheTtlMs(session.request);
            if (ttlMs < 0L) {
                ttlMs = winner.supplierConfig != null && winner.supplierConfig.cacheTtlMs > 0
                        ? winner.supplierConfig.cacheTtlMs : session.strategy.cacheTtlMs;
            }
            entry.expiresAtMs = ttlMs > 0L ? System.currentTimeMillis() + ttlMs : 0L;
            // A winner already cached for this key is released, so at most one is kept per
            // placement and ad type.
            Entry previous = preloaded.put(RemoteStrategyRepository.buildCacheKey(session.placementId, session.adType), entry);
            if (previous != null) {
                release(previous);
            }
            entry.preloadCallback.onSuccess(session.placementId, session.adType);
            return;
        }
        render(entry);
    }

    private static BidResult bidResult(AdCandidate candidate) {
        BidResult result = new BidResult();
        result.requestId = candidate.requestId;
        result.channelCode = candidate.channelCode;
        result.upstreamPlacementId = candidate.supplierConfig == null ? null : candidate.supplierConfig.upstreamPlacementId;
        result.price = candidate.finalPrice;
        // Every notification result is marked valid and priced at the candidate's finalPrice;
        // losers never went through selectWinner, so theirs is whatever it was before the auction.
        result.valid = true;
        return result;
    }

    private void render(Entry entry) {
        AdSession session = entry.session;
        AdCandidate winner = session.winner;
        if (!advance(entry, AdState.RENDERING)) {
            return;
        }
        RenderedAd rendered = null;
        // A loaded ad that the adapter can show by itself skips the render engine. renderedAd then
        // stays null and show hands it back to the adapter.
        boolean direct = winner.loadedAd != null && winner.loadedAd.canShowDirectly;
        // In APP_NATIVE mode the host draws the ad itself, from getNativeAdData and
        // registerNativeView, so nothing is rendered.
        if (!direct && session.request.renderMode != WbtRenderMode.APP_NATIVE) {
            RenderRequest request = new RenderRequest();
            request.loadedAd = winner.loadedAd;
            request.material = material(session);
            request.adType = session.adType;
            // The optional render_feed_style extra picks a style. A missing or unknown name leaves
            // the choice to the engine.
            request.requestedStyle = requestedStyle(session.request.extras.get("render_feed_style"));
            request.activity = session.activity;
            request.container = renderContainer(session);
            request.renderMode = session.request.renderMode;
            request.displayStyle = DisplayStyle.forSession(session);
            // The bridge receives every renderer event of this session.
            request.callback = entry.bridge;
            if (winner.supplierConfig != null) {
                request.splashTiltAngle = winner.supplierConfig.tiltAngle;
                request.splashShakeSensitivity = winner.supplierConfig.shakeSensitivity;
            }
            try {
                rendered = renderEngine.render(request);
            } catch (WbtException e) {
                // A render failure tells the host twice: first through the render and style
                // callbacks, then through onError by way of fail.
                renderFailed(entry, request.requestedStyle, e.error);
                fail(entry, e.error);
                return;
            }
            // The container is remembered only when the SDK rendered the ad, because show only
            // adds SDK-rendered views.
            entry.container = request.container;
        }
        session.renderedAd = rendered;
        session.loadedTimeMs = System.currentTimeMillis();
        if (!advance(entry, AdState.LOADED)) {
            return;
        }
        WbtLog.i(session, "ad loaded");
        // The order is onLoaded first, then render success and the resolved style; all three only
        // when the SDK rendered.
        entry.callback.onLoaded(entry.ad);
        if (rendered != null && entry.callback instanceof WbtRenderCallback) {
            ((WbtRenderCallback) entry.callback).onRenderSuccess(entry.ad);
        }
        if (rendered != null && entry.callback instanceof WbtFeedCallback) {
            ((WbtFeedCallback) entry.callback).onStyleResolved(rendered.style,
                    rendered.size == null ? 0 : rendered.size.widthPx, rendered.size == null ? 0 : rendered.size.heightPx);
        }
        // The queued events are copied and cleared, then replayed in arrival order. Because the
        // state is now LOADED, onAdapterEvent handles them instead of queuing them again.
        List<AdapterEvent> events = new ArrayList<>(entry.pendingEvents);
        entry.pendingEvents.clear();
        for (AdapterEvent event : events) {
            onAdapterEvent(entry, event);
        }
        if (entry.showAfterLoad) {
            // show posts to the main thread again, so the host's onLoaded handlers finish before
            // showing starts.
            show(session);
        }
    }

    /** Tells the host that the ad could not be rendered, nor its style applied. */
    private static void renderFailed(Entry entry, WbtAdStyle style, WbtError error) {
        if (entry.callback instanceof WbtRenderCallback) {
            ((WbtRenderCallback) entry.callback).onRenderFailed(error);
        }
        if (entry.callback instanceof WbtFeedCallback) {
            ((WbtFeedCallback) entry.callback).onStyleApplyFailed(style, error);
        }
    }

    private static RenderedAd rendered(AdSession session) {
        return session.renderedAd instanceof RenderedAd ? (RenderedAd) session.renderedAd : null;
    }

    private static AdMaterial material(AdSession session) {
        // The candidate's own material takes precedence over the loaded ad's. Anything that is not
        // an AdMaterial counts as no material.
        Object material = session.winner.material != null ? session.winner.material
                : session.winner.loadedAd == null ? null : session.winner.loadedAd.material;
        return material instanceof AdMaterial ? (AdMaterial) material : null;
    }

    private static WbtAdStyle requestedStyle(String value) {
        try {
            // The name is trimmed and upper-cased with Locale.US, so the host's casing does not
            // matter and the device locale cannot change letters. An unknown name gives null
            // instead of failing the render.
            return value == null ? null : WbtAdStyle.valueOf(value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ViewGroup renderContainer(AdSession session) {
        // A host container always wins. Without one, only full-screen types fall back to the
        // activity's content; other types get null.
        if (session.container != null || session.activity == null || !FULL_SCREEN_TYPES.contains(session.adType)) {
            return session.container;
        }
        return (ViewGroup) session.activity.findViewById(android.R.id.content);
    }

    @Override
    public void show(AdSession session) {
        // Sessions that are unknown, destroyed, failed or parked as preloads are not in entries,
        // so show ignores them.
        Entry entry = session == null ? null : entries.get(session.sessionId);
        if (entry == null) {
            return;
        }
        mainThread.execute(() -> {
            // Only a LOADED session can show, so a second show call does nothing.
            if (session.state != AdState.LOADED || !advance(entry, AdState.SHOWING)) {
                return;
            }
            AdCandidate winner = session.winner;
            if (winner.loadedAd != null && winner.loadedAd.canShowDirectly) {
                // A directly shown ad gets its impression from the adapter's SHOW event, not from
                // exposure tracking.
                winner.adapter.show(session, winner.loadedAd);
                return;
            }
            RenderedAd rendered = (RenderedAd) session.renderedAd;
            if (rendered == null) {
                return;
            }
            // The view is added only if it has no parent yet, so a renderer that attached it
            // already is left alone.
            if (rendered.view.getParent() == null && entry.container != null) {
                entry.container.addView(rendered.view);
            }
            // onStyleApplied is sent only once the view really sits in a parent.
            if (rendered.view.getParent() != null && entry.callback instanceof WbtFeedCallback) {
                ((WbtFeedCallback) entry.callback).onStyleApplied(rendered.style);
            }
            // The attach action runs before the show action.
            run(rendered.attachAction);
            run(rendered.showAction);
            // When the rendered ad does not drive its own lifecycle, the exposure tracker decides
            // when the impression happens.
            if (!rendered.sdkEventsDriveLifecycle) {
                trackExposure(entry, rendered.view);
            }
        });
    }

    private void trackExposure(Entry entry, View view) {
        PlacementStrategy strategy = entry.session.strategy;
        // Without a strategy, the rule keeps its defaults.
        ExposureRule rule = new ExposureRule();
        if (strategy != null) {
            rule.minVisiblePercent = strategy.exposureMinVisiblePercent;
            rule.minDurationMs = strategy.exposureMinDurationMs;
        }
        exposureTracker.track(entry.session, view, rule, () -> onImpression(entry));
    }

    private void onImpression(Entry entry) {
        AdSession session = entry.session;
        // The impression counts only from SHOWING. A second exposure callback or adapter SHOW
        // finds IMPRESSION already set and does nothing.
        if (session.state != AdState.SHOWING || !advance(entry, AdState.IMPRESSION)) {
            return;
        }
        // SHOW always goes out first. Video and reward reports held before it follow in the order
        // they happened.
        report(entry, ReportEventType.SHOW, null, null);
        for (ReportEventType held : entry.heldReports) {
            report(entry, held, null, null);
        }
        entry.heldReports.clear();
        // The budget is charged at impression, not at the win, with the auction's final price.
        biddingEngine.budgetChecker.deduct(session.winner, session.winner.finalPrice);
        RenderedAd rendered = rendered(session);
        if (rendered != null && rendered.openMeasurementSession != null) {
            rendered.openMeasurementSession.impression();
        }
        entry.callback.onShow(entry.ad);
    }

    private void onAdapterEvent(Entry entry, AdapterEvent event) {
        if (event == null) {
            return;
        }
        // Events that come before LOADED wait for render to replay them, so the host never hears a
        // click or close before onLoaded.
        if (entry.session.state.ordinal() < AdState.LOADED.ordinal()) {
            entry.pendingEvents.add(event);
            return;
        }
        SessionBridge bridge = entry.bridge;
        WbtAdCallback callback = entry.callback;
        switch (event.eventName) {
            case AdapterEvent.SHOW:
                // Adapter SHOW uses the same guarded path as exposure, so the impression counts
                // once.
                onImpression(entry);
                return;
            case AdapterEvent.CLICK:
                bridge.onClick();
                return;
            case AdapterEvent.CLOSE:
                bridge.onClose();
                return;
            case AdapterEvent.VIDEO_CACHED:
                bridge.onVideoCached();
                return;
            case AdapterEvent.VIDEO_START:
                bridge.onVideoStart();
                return;
            case AdapterEvent.VIDEO_COMPLETE:
                bridge.onVideoComplete();
                return;
            case AdapterEvent.VIDEO_SKIP:
            case AdapterEvent.SPLASH_SKIP:
                bridge.onSkip();
                return;
            case AdapterEvent.SPLASH_TIME_OVER:
                bridge.onTimeOver();
                return;
            case AdapterEvent.RENDER_SUCCESS:
                if (callback instanceof WbtRenderCallback) ((WbtRenderCallback) callback).onRenderSuccess(entry.ad);
                return;
            case AdapterEvent.RENDER_FAILED:
                renderFailed(entry, entry.ad.getStyle(), new WbtError(WbtErrorCode.RENDER_FAILED, "ad source render failed"));
                return;
            default:
                break;
        }
        // Any other event name is reported under the ReportEventType of the same upper-cased name;
        // for example, "download_start" becomes DOWNLOAD_START. Names with no such type are
        // dropped silently.
        ReportEventType type;
        try {
            type = ReportEventType.valueOf(event.eventName.toUpperCase(Locale.US));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        report(entry, type, null, null);
        if (callback instanceof WbtInteractionCallback) {
            WbtInteractionCallback interaction = (WbtInteractionCallback) callback;
            // Only download and install types have a host callback; every other mapped type is
            // just reported.
            switch (type) {
                case DOWNLOAD_START: interaction.onDownloadStart(entry.ad); break;
                case DOWNLOAD_COMPLETE: interaction.onDownloadComplete(entry.ad); break;
                case DOWNLOAD_PROMPT_SHOW: interaction.onDownloadPromptShow(entry.ad); break;
                case DOWNLOAD_PROMPT_DISMISS: interaction.onDownloadPromptDismiss(entry.ad); break;
                case DOWNLOAD_PROMPT_CANCEL: interaction.onDownloadPromptCancel(entry.ad); break;
                case INSTALL_START: interaction.onInstallStart(entry.ad); break;
                case INSTALLED: interaction.onInstalled(entry.ad); break;
                default: break;
            }
        }
    }

    @Override
    public boolean isPreloaded(String placementId, WbtAdType adType) {
        // An expired winner stays in the map until a load or clear removes it, but it already
        // counts as not preloaded here.
        Entry entry = preloaded.get(RemoteStrategyRepository.buildCacheKey(PlacementIdRule.normalize(placementId), adType));
        return entry != null && !expired(entry);
    }

    @Override
    public void cancelPreload(String placementId, WbtAdType adType) {
        String normalized = PlacementIdRule.normalize(placementId);
        // The loop iterates over a copy, so entries can be removed while it runs. Only preloads
        // still loading match.
        for (Entry entry : new ArrayList<>(entries.values())) {
            AdSession session = entry.session;
            if (entry.preloadCallback != null && session.adType == adType
                    && session.placementId != null && session.placementId.trim().equals(normalized)) {
                entries.remove(session.sessionId);
                // Marking the entry finished keeps a late failure silent. Releasing it makes its
                // next step stop at advance.
                entry.finished = true;
                release(entry);
            }
        }
        // A winner that had already finished preloading is cleared too.
        clearPreloaded(placementId, adType);
    }

    @Override
    public void clearPreloaded(String placementId, WbtAdType adType) {
        Entry entry = preloaded.remove(RemoteStrategyRepository.buildCacheKey(PlacementIdRule.normalize(placementId), adType));
        if (entry != null) {
            release(entry);
        }
    }

    @Override
    public boolean showSplashMiniWindow(AdSession session, Activity activity, ViewGroup container) {
        AdCandidate winner = session == null ? null : session.winner;
        // Returns false without a winner, without an activity, or when the winning adapter cannot
        // show a mini window.
        if (winner == null || !(winner.adapter instanceof SplashMiniWindowAdapter) || activity == null) {
            return false;
        }
        // Without a container, the activity's content view is used.
        ViewGroup target = container != null ? container : (ViewGroup) activity.findViewById(android.R.id.content);
        return ((SplashMiniWindowAdapter) winner.adapter).showSplashMiniWindow(session, activity, target);
    }

    @Override
    public void destroy(AdSession session) {
        // The entry is removed at once, so show stops finding it. The release itself runs on the
        // main thread.
        Entry entry = session == null ? null : entries.remove(session.sessionId);
        if (entry != null) {
            mainThread.execute(() -> release(entry));
        }
    }

    @Override
    public void destroy(String placementId, WbtAdType adType) {
        String normalized = PlacementIdRule.normalize(placementId);
        for (Entry entry : new ArrayList<>(entries.values())) {
            // A placement that normalizes to null matches nothing.
            if (entry.session.adType == adType && normalized != null && normalized.equals(PlacementIdRule.normalize(entry.session.placementId))) {
                destroy(entry.session);
            }
        }
        clearPreloaded(placementId, adType);
    }

    /** Stops exposure, runs the destroy action, destroys the adapters and detaches the view. */
    private void release(Entry entry) {
        AdSession session = entry.session;
        // Releasing twice does nothing, because the first release left the session DESTROYED.
        if (session.state == AdState.DESTROYED) {
            return;
        }
        exposureTracker.stop(session.sessionId);
        // A timer that is still pending would otherwise fire for a session that is gone.
        if (entry.sourceTimeout != null) {
            mainThread.mainHandler.removeCallbacks(entry.sourceTimeout);
        }
        RenderedAd rendered = rendered(session);
        if (rendered != null) {
            run(rendered.destroyAction);
            if (rendered.view != null && rendered.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) rendered.view.getParent()).removeView(rendered.view);
            }
        }
        // Every adapter is destroyed here, which after an auction is just the winner's, since the
        // losers went earlier.
        for (AdSourceAdapter adapter : entry.adapters) {
            adapter.destroy(session);
        }
        // DESTROYED is set last; from then on every advance is refused and every pending step
        // stops.
        stateMachine.transit(session, AdState.DESTROYED);
    }

    /** Moves the session on; a refused move (a destroyed or failed session) stops the flow. */
    private boolean advance(Entry entry, AdState state) {
        try {
            stateMachine.transit(entry.session, state);
            return true;
        } catch (WbtException e) {
            return false;
        }
    }

    private void fail(Entry entry, WbtError error) {
        // A session fails once: repeated errors, for example from a late auction answer, are
        // ignored, and so is a failure after a destroy.
        if (entry.finished || entry.session.state == AdState.DESTROYED) {
            return;
        }
        entry.finished = true;
        AdSession session = entry.session;
        session.error = error;
        // Even if the move to FAILED is refused, the entry is removed, its adapters destroyed and
        // the error delivered.
        advance(entry, AdState.FAILED);
        entries.remove(session.sessionId);
        for (AdSourceAdapter adapter : entry.adapters) {
            adapter.destroy(session);
        }
        WbtLog.w(session, "ad failed code=" + (error == null ? null : error.code));
        // A preload's error goes only to the preload callback, a load's only to the host callback.
        if (entry.preloadCallback != null) {
            entry.preloadCallback.onError(error);
        } else {
            entry.callback.onError(error);
        }
    }

    /** Reports an event of the session, filled from the given candidate or the winner. */
    private boolean report(Entry entry, ReportEventType type, AdCandidate candidate, Map<String, String> params) {
        AdSession session = entry.session;
        // Before the auction there is no winner, so reports without a candidate carry no source
        // fields.
        AdCandidate source = candidate != null ? candidate : session.winner;
        ReportEvent event = new ReportEvent();
        event.type = type;
        if (source != null) {
            event.sourceType = source.sourceType;
            event.channelCode = source.channelCode;
            event.upstreamPlacementId = source.supplierConfig == null ? null : source.supplierConfig.upstreamPlacementId;
            event.materialId = source.material instanceof AdMaterial ? ((AdMaterial) source.material).materialId : null;
        }
        if (params != null) {
            event.params.putAll(params);
        }
        return reportEngine.report(session, event);
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    private static Map<String, String> touchParams(AdTouchInfo touch) {
        // A null touch gives an empty map that stays mutable, because onCompanionClick adds to it.
        Map<String, String> params = new HashMap<>();
        if (touch != null) {
            params.put("touchDownX", String.valueOf(touch.downX));
            params.put("touchDownY", String.valueOf(touch.downY));
            params.put("touchUpX", String.valueOf(touch.upX));
            params.put("touchUpY", String.valueOf(touch.upY));
            params.put("touchAbsDownX", String.valueOf(touch.absDownX));
            params.put("touchAbsDownY", String.valueOf(touch.absDownY));
            params.put("touchAbsUpX", String.valueOf(touch.absUpX));
            params.put("touchAbsUpY", String.valueOf(touch.absUpY));
            params.put("touchDownTimeMs", String.valueOf(touch.downTimeMs));
            params.put("touchUpTimeMs", String.valueOf(touch.upTimeMs));
            params.put("touchSlotWidth", String.valueOf(touch.slotWidth));
            params.put("touchSlotHeight", String.valueOf(touch.slotHeight));
        }
        return params;
    }

    /** Opens a URL with an ACTION_VIEW intent; false when no app takes it. */
    private boolean open(Entry entry, String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        // An activity context is preferred. The application context can only start activities with
        // FLAG_ACTIVITY_NEW_TASK.
        Context context = entry.session.activity != null ? entry.session.activity : appContext;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * The RenderCallback of one session: reports each event and forwards it to the host callback
     * that has it.
     */
    public final class SessionBridge implements RenderCallback {
        public final Entry entry;

        SessionBridge(Entry entry) {
            this.entry = entry;
        }

        @Override
        public void onClick() {
            // A click without touch data reports no touch parameters.
            onClick(null);
        }

        @Override
        public void onClick(AdTouchInfo touchInfo) {
            AdSession session = entry.session;
            // Every click is reported, but only the first one after the impression moves the
            // session to CLICKED.
            report(entry, ReportEventType.CLICK, null, touchParams(touchInfo));
            if (session.state == AdState.IMPRESSION) {
                advance(entry, AdState.CLICKED);
            }
            // The host hears the click before any link is opened.
            entry.callback.onClick(entry.ad);
            AdMaterial material = material(session);
            if (material == null) {
                return;
            }
            WbtInteractionCallback interaction = entry.callback instanceof WbtInteractionCallback
                    ? (WbtInteractionCallback) entry.callback : null;
            // A deeplink is tried first. If it opens, the landing URL is skipped; if not,
            // DEEPLINK_FAIL is reported and the landing URL is tried next.
            if (material.deeplinkUrl != null && !material.deeplinkUrl.trim().isEmpty()) {
                if (open(entry, material.deeplinkUrl)) {
                    report(entry, ReportEventType.DEEPLINK_SUCCESS, null, null);
                    if (interaction != null) interaction.onDeeplinkSuccess(entry.ad);
                    return;
                }
                report(entry, ReportEventType.DEEPLINK_FAIL, null, null);
                if (interaction != null) interaction.onDeeplinkFailed(entry.ad);
            }
            if (open(entry, material.landingUrl) && interaction != null) {
                interaction.onJump(entry.ad);
            }
        }

        @Override
        public void onClose() {
            // onFinish follows only when this call actually closed the session and it is a splash
            // with a splash callback.
            if (close() && splash()) {
                ((WbtSplashCallback) entry.callback).onFinish();
            }
        }

        /** Whether the session is a splash whose callback hears the splash events. */
        private boolean splash() {
            return entry.session.adType == WbtAdType.SPLASH && entry.callback instanceof WbtSplashCallback;
        }

        /**
         * Closes the session once: reports CLOSE, takes down a view that the SDK put into the
         * activity's content and tells the host. False when it was closed already.
         */
        private boolean close() {
            AdSession session = entry.session;
            // Close, skip, time-over and render errors can all arrive, and only the first of them
            // closes the session.
            if (entry.closed || session.state == AdState.DESTROYED) {
                return false;
            }
            entry.closed = true;
            report(entry, ReportEventType.CLOSE, null, null);
            advance(entry, AdState.CLOSED);
            RenderedAd rendered = rendered(session);
            // Only a view that the SDK placed itself, meaning the host gave no container, is taken
            // down. Views in a host's container stay where they are.
            if (session.container == null && rendered != null && rendered.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) rendered.view.getParent()).removeView(rendered.view);
            }
            entry.callback.onClose(entry.ad);
            return true;
        }

        /** Video and reward reports wait for the session's SHOW, then go in their order. */
        private void reportAfterShow(ReportEventType type) {
            // For example, VIDEO_START at SHOWING is held, then reported right after SHOW once the
            // impression counts.
            if (entry.session.state.ordinal() < AdState.IMPRESSION.ordinal()) {
                entry.heldReports.add(type);
            } else {
                report(entry, type, null, null);
            }
        }

        @Override
        public void onRenderError(Throwable throwable) {
            report(entry, ReportEventType.ERROR, null, null);
            renderFailed(entry, entry.ad.getStyle(), new WbtError(WbtErrorCode.RENDER_FAILED,
                    throwable == null ? "render failed" : throwable.getMessage(), entry.session.requestId,
                    entry.session.placementId, null, throwable));
            // A render error ends the session like a close, so a splash still reaches onFinish.
            onClose();
        }

        @Override
        public void onSkip(AdTouchInfo touchInfo) {
            // For a splash, a skip is a close that the host hears as onSkip and then onFinish. For
            // other types it is a video skip.
            if (entry.session.adType == WbtAdType.SPLASH) {
                if (close() && splash()) {
                    ((WbtSplashCallback) entry.callback).onSkip(entry.ad);
                    ((WbtSplashCallback) entry.callback).onFinish();
                }
                return;
            }
            reportAfterShow(ReportEventType.VIDEO_SKIP);
            if (entry.callback instanceof WbtVideoCallback) {
                ((WbtVideoCallback) entry.callback).onVideoSkip(entry.ad);
            }
        }

        @Override
        public void onTimeOver() {
            // onTimeOver and onFinish reach the host only when this call closed the session.
            if (close() && splash()) {
                ((WbtSplashCallback) entry.callback).onTimeOver(entry.ad);
                ((WbtSplashCallback) entry.callback).onFinish();
            }
        }

        @Override
        public void onVideoCached() {
            if (entry.callback instanceof WbtVideoCallback) {
                ((WbtVideoCallback) entry.callback).onVideoCached(entry.ad);
            }
        }

        @Override
        public void onVideoStart() {
            reportAfterShow(ReportEventType.VIDEO_START);
            if (entry.callback instanceof WbtVideoCallback) {
                ((WbtVideoCallback) entry.callback).onVideoStart(entry.ad);
            }
        }

        @Override
        public void onVideoComplete() {
            reportAfterShow(ReportEventType.VIDEO_COMPLETE);
            // COMPLETED is set only from IMPRESSION; a completion after a click leaves the state
            // at CLICKED.
            if (entry.session.state == AdState.IMPRESSION) {
                advance(entry, AdState.COMPLETED);
            }
            if (entry.callback instanceof WbtVideoCallback) {
                ((WbtVideoCallback) entry.callback).onVideoComplete(entry.ad);
            }
        }

        @Override public void onVideoFirstQuartile() { reportAfterShow(ReportEventType.VIDEO_FIRST_QUARTILE); }
        @Override public void onVideoMidpoint() { reportAfterShow(ReportEventType.VIDEO_MIDPOINT); }
        @Override public void onVideoThirdQuartile() { reportAfterShow(ReportEventType.VIDEO_THIRD_QUARTILE); }
        @Override public void onVideoError() { reportAfterShow(ReportEventType.VIDEO_ERROR); }
        @Override public void onVideoMute() { reportAfterShow(ReportEventType.VIDEO_MUTE); }
        @Override public void onVideoUnmute() { reportAfterShow(ReportEventType.VIDEO_UNMUTE); }
        @Override public void onVideoPause() { reportAfterShow(ReportEventType.VIDEO_PAUSE); }
        @Override public void onVideoResume() { reportAfterShow(ReportEventType.VIDEO_RESUME); }

        @Override
        public void onPlaybackFailureClose() {
            // The session is closed first, then the host gets an error: VIDEO_LOAD_FAILED when the
            // material has a video, otherwise RENDER_FAILED.
            onClose();
            entry.callback.onError(new WbtError(material(entry.session) != null && material(entry.session).video != null
                    ? WbtErrorCode.VIDEO_LOAD_FAILED : WbtErrorCode.RENDER_FAILED, "ad media failed to play",
                    entry.session.requestId, entry.session.placementId, null, null));
        }

        @Override
        public void onReward() {
            // The reward comes from the request, not from the renderer. In the example app,
            // reward("coins", 10) arrives as coins x10.
            reportAfterShow(ReportEventType.REWARD_EARNED);
            if (entry.callback instanceof WbtRewardCallback) {
                ((WbtRewardCallback) entry.callback).onReward(
                        new WbtReward(entry.session.request.rewardName, entry.session.request.rewardAmount));
            }
        }

        @Override
        public void onCompanionImpression(String companionAdSpaceId) {
            Map<String, String> params = new HashMap<>();
            // A missing companion id is reported as an empty string.
            params.put("companionId", companionAdSpaceId == null ? "" : companionAdSpaceId);
            report(entry, ReportEventType.COMPANION_IMPRESSION, null, params);
        }

        @Override
        public void onCompanionClick(String companionAdSpaceId, AdTouchInfo touchInfo) {
            Map<String, String> params = touchParams(touchInfo);
            params.put("companionId", companionAdSpaceId == null ? "" : companionAdSpaceId);
            report(entry, ReportEventType.COMPANION_CLICK, null, params);
            AdMaterial material = material(entry.session);
            if (material == null) {
                return;
            }
            // Only the first companion with a matching id is opened; with no match, the click is
            // reported but nothing opens.
            for (CompanionAd companion : material.companionAds) {
                if (companion != null && Objects.equals(companion.companionId, companionAdSpaceId)) {
                    open(entry, companion.clickThroughUrl);
                    return;
                }
            }
        }

        @Override
        public boolean shouldUseHostManagedContentVideoCompanion() {
            return entry.callback instanceof WbtVideoCallback
                    && ((WbtVideoCallback) entry.callback).shouldUseHostManagedContentVideoCompanion();
        }

        @Override
        public void onContentVideoCompanionViewReady(WbtContentVideoCompanionView view) {
            if (entry.callback instanceof WbtVideoCallback) {
                ((WbtVideoCallback) entry.callback).onContentVideoCompanionViewReady(entry.ad, view);
            }
        }

        @Override
        public void onAppInfoClick(int type) {
            // The renderer's type is passed on as openAppInfo's requestCode.
            entry.ad.openAppInfo(type);
        }

        /**
         * Renderers count images as (total, loaded, failed); the host hears the index of the
         * image that just finished, the count loaded and the total.
         */
        @Override
        public void onImageLoadProgress(int total, int loaded, int failed) {
            // For example, total 3, loaded 1 and failed 1 give index 1, loaded 1 and total 3.
            if (entry.callback instanceof WbtFeedCallback) {
                ((WbtFeedCallback) entry.callback).onImageLoadProgress(loaded + failed - 1, loaded, total);
            }
        }

        /** The host hears the index of the last image and the first image's width and height. */
        @Override
        public void onImageLoadCompleted(int total, int loaded, int failed) {
            AdMaterial material = material(entry.session);
            // For example, with total 3 the host hears index 2. Without images or material, the
            // width and height are 0.
            ImageAsset first = material == null || material.images.isEmpty() ? null : material.images.get(0);
            if (entry.callback instanceof WbtFeedCallback) {
                ((WbtFeedCallback) entry.callback).onImageLoadCompleted(total - 1,
                        first == null ? 0 : first.width, first == null ? 0 : first.height);
            }
        }
    }

    /** The WbtAd handed to the host for one session. */
    public final class Ad implements WbtAd {
        public final Entry entry;
        /** The host's views that registerNativeView made clickable. */
        public final List<View> clickableViews = new ArrayList<>();

        Ad(Entry entry) {
            this.entry = entry;
        }

        @Override public String getRequestId() { return entry.session.requestId; }
        @Override public String getPlacementId() { return entry.session.placementId; }
        @Override public WbtAdType getAdType() { return entry.session.adType; }

        @Override
        public WbtAdStyle getStyle() {
            RenderedAd rendered = rendered(entry.session);
            // Null whenever the SDK did not render the ad, as with direct or APP_NATIVE ads.
            return rendered == null ? null : rendered.style;
        }

        @Override
        public String getCreativeKey() {
            AdMaterial material = material(entry.session);
            return material == null ? null : material.materialId;
        }

        @Override
        public WbtNativeAdData getNativeAdData() {
            // The data is built fresh from the material on each call, so it is null when there is
            // no AdMaterial.
            AdMaterial m = material(entry.session);
            if (m == null) {
                return null;
            }
            List<WbtNativeAdData.Image> images = new ArrayList<>();
            for (ImageAsset image : m.images) {
                if (image != null) {
                    images.add(new WbtNativeAdData.Image(image.url, image.width, image.height,
                            image.role == null ? null : image.role.name()));
                }
            }
            WbtNativeAdData.Video video = m.video == null ? null : new WbtNativeAdData.Video(m.video.url, m.video.coverUrl,
                    m.video.width, m.video.height, m.video.durationMs, m.videoSkipOffsetMs, m.video.initialMuted);
            WbtNativeAdData.AppInfo app = m.app == null ? null : new WbtNativeAdData.AppInfo(m.app.appName, m.app.packageName,
                    m.app.iconUrl, m.app.version, m.app.developer, m.app.privacyUrl, m.app.permissionUrl,
                    m.app.downloadUrl, m.app.appSize, m.app.description);
            return new WbtNativeAdData(m.materialId, m.title, m.description, m.brand, m.actionText, null, images, video, app);
        }

        @Override
        public boolean registerNativeView(WbtNativeAdViewBinding binding) {
            // A binding that the validator rejects is not registered at all, and the call returns
            // false.
            if (!NativeAdViewValidator.isCompliant(getNativeAdData(), binding)) {
                return false;
            }
            AdSession session = entry.session;
            mainThread.execute(() -> {
                // On the native path nothing calls show, so this moves LOADED to SHOWING. That
                // lets the exposure tracker's onImpression advance the session to IMPRESSION.
                if (session.state == AdState.LOADED) {
                    advance(entry, AdState.SHOWING);
                }
                for (View view : binding.getClickableViews()) {
                    // Clicks on the host's views go through the same bridge path as renderer
                    // clicks, so they are reported and open links.
                    view.setOnClickListener(unused -> entry.bridge.onClick());
                    clickableViews.add(view);
                }
                trackExposure(entry, binding.getExposureView());
            });
            return true;
        }

        @Override
        public void unregisterNativeView() {
            // Exposure stops immediately; the listeners are cleared later on the main thread.
            exposureTracker.stop(entry.session.sessionId);
            mainThread.execute(() -> {
                for (View view : clickableViews) {
                    view.setOnClickListener(null);
                }
                clickableViews.clear();
            });
        }

        @Override
        public void pauseNativeView() {
            setHostPageVisible(false);
        }

        @Override
        public void resumeNativeView() {
            setHostPageVisible(true);
        }

        @Override
        public void setHostPageVisible(boolean visible) {
            // Both the exposure timer and the renderer's own pause or resume action follow the
            // page's visibility.
            RenderedAd rendered = rendered(entry.session);
            if (visible) {
                exposureTracker.resume(entry.session.sessionId);
                run(rendered == null ? null : rendered.resumeAction);
            } else {
                exposureTracker.pause(entry.session.sessionId);
                run(rendered == null ? null : rendered.pauseAction);
            }
        }

        @Override
        public boolean openAppInfo(int requestCode) {
            AdMaterial material = material(entry.session);
            if (material == null || material.app == null) {
                return false;
            }
            // The privacy URL is opened for APP_INFO_PRIVACY, and the permission URL for any other
            // code.
            return open(entry, requestCode == RenderCallback.APP_INFO_PRIVACY
                    ? material.app.privacyUrl : material.app.permissionUrl);
        }

        @Override
        public void show() {
            DefaultAdOrchestrator.this.show(entry.session);
        }

        @Override
        public void destroy() {
            DefaultAdOrchestrator.this.destroy(entry.session);
        }

        @Override
        public boolean showSplashMiniWindow(Activity activity, ViewGroup container) {
            return DefaultAdOrchestrator.this.showSplashMiniWindow(entry.session, activity, container);
        }

        private boolean report(ReportEventType type, Map<String, String> extra, String... pairs) {
            Map<String, String> params = new HashMap<>();
            if (extra != null) {
                params.putAll(extra);
            }
            // The pairs alternate key and value. A pair with a null value is skipped, and a lone
            // trailing key is ignored; for example, reportClose(null, extra) adds no reason.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    params.put(pairs[i], pairs[i + 1]);
                }
            }
            return DefaultAdOrchestrator.this.report(entry, type, null, params);
        }

        @Override public boolean reportClick(Map<String, String> extra) { return report(ReportEventType.CLICK, extra); }
        @Override public boolean reportConvert(Map<String, String> extra) { return report(ReportEventType.CONVERT, extra); }
        @Override public boolean reportClose(String reason, Map<String, String> extra) { return report(ReportEventType.CLOSE, extra, "reason", reason); }
        @Override public boolean reportVideoStart(int position, Map<String, String> extra) { return report(ReportEventType.VIDEO_START, extra, "position", String.valueOf(position)); }
        @Override public boolean reportVideoComplete(int position, Map<String, String> extra) { return report(ReportEventType.VIDEO_COMPLETE, extra, "position", String.valueOf(position)); }
        @Override public boolean reportVideoClose(int position, Map<String, String> extra) { return report(ReportEventType.VIDEO_CLOSE, extra, "position", String.valueOf(position)); }
        @Override public boolean reportVideoSkip(int position, Map<String, String> extra) { return report(ReportEventType.VIDEO_SKIP, extra, "position", String.valueOf(position)); }
        @Override public boolean reportDownloadStart(String appId, Map<String, String> extra) { return report(ReportEventType.DOWNLOAD_START, extra, "appId", appId); }
        @Override public boolean reportDownloadProgress(int progress, Map<String, String> extra) { return report(ReportEventType.DOWNLOAD_PROGRESS, extra, "progress", String.valueOf(progress)); }
        @Override public boolean reportDownloadComplete(Map<String, String> extra) { return report(ReportEventType.DOWNLOAD_COMPLETE, extra); }
        @Override public boolean reportInstallStart(Map<String, String> extra) { return report(ReportEventType.INSTALL_START, extra); }
        @Override public boolean reportInstalled(Map<String, String> extra) { return report(ReportEventType.INSTALLED, extra); }
        @Override public boolean reportDeeplinkSuccess(String deeplink, Map<String, String> extra) { return report(ReportEventType.DEEPLINK_SUCCESS, extra, "deeplink", deeplink); }
        @Override public boolean reportAppOpen(Map<String, String> extra) { return report(ReportEventType.APP_OPEN, extra); }
        @Override public boolean reportDeeplinkFail(String deeplink, Map<String, String> extra) { return report(ReportEventType.DEEPLINK_FAIL, extra, "deeplink", deeplink); }
        @Override public boolean reportPageOpen(String pageId, Map<String, String> extra) { return report(ReportEventType.PAGE_OPEN, extra, "pageId", pageId); }
        @Override public boolean reportPageClose(int stayTimeSec, Map<String, String> extra) { return report(ReportEventType.PAGE_CLOSE, extra, "stayTimeSec", String.valueOf(stayTimeSec)); }

        @Override
        public boolean reportPurchase(String orderId, double amount, String currency, Map<String, String> extra) {
            // The amount is sent as text, so 9.5 becomes "9.5".
            return report(ReportEventType.PURCHASE, extra, "orderId", orderId, "amount", String.valueOf(amount), "currency", currency);
        }

        @Override
        public boolean reportCustom(String eventName, String eventValue, Map<String, String> extra) {
            return report(ReportEventType.CUSTOM, extra, "eventName", eventName, "eventValue", eventValue);
        }
    }
}
