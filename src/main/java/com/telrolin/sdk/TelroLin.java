/*
 * The SDK's entry for host apps. init checks the config (an empty app id or WeChat app id is
 * filled from the manifest meta-data first), installs the logger, consent and WeChat app id, and
 * builds the strategy repository, adapter registry, bidding, render, exposure and report engines
 * and the DefaultAdOrchestrator that joins them. In SDK V2 mode it also starts the SdkV2Client and
 * answers once the session and the config have been fetched; a session issued under another app
 * id, token or V2 base URL is dropped first. The ad calls create a session and hand on to the
 * orchestrator; before init they answer INIT_NOT_READY, and a null request answers UNKNOWN.
 */
package com.telrolin.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telrolin.adapter.api.ApiAdapterFactory;
import com.telrolin.bidding.DefaultBiddingEngine;
import com.telrolin.bidding.LocalBudgetChecker;
import com.telrolin.bidding.PriceResolver;
import com.telrolin.core.AdSessionFactory;
import com.telrolin.core.DefaultAdOrchestrator;
import com.telrolin.core.InitGuard;
import com.telrolin.core.MainThreadExecutor;
import com.telrolin.core.log.WbtLog;
import com.telrolin.core.privacy.PrivacyGate;
import com.telrolin.core.protocol.SdkV2Client;
import com.telrolin.core.protocol.SdkV2ConfigStore;
import com.telrolin.core.protocol.SdkV2SessionStore;
import com.telrolin.core.source.AdapterRegistry;
import com.telrolin.core.strategy.FileStrategyCache;
import com.telrolin.core.strategy.PlacementStrategy;
import com.telrolin.core.strategy.RemoteStrategyRepository;
import com.telrolin.core.strategy.StrategyCallback;
import com.telrolin.network.HttpStrategyTransport;
import com.telrolin.obfuscated.telrolin_sdk.MetaDataReader;
import com.telrolin.render.DefaultExposureTracker;
import com.telrolin.render.DefaultRenderEngine;
import com.telrolin.report.DefaultReportEngine;
import com.telrolin.report.ReportBatchPolicy;
import com.telrolin.report.ReportConfig;
import com.telrolin.report.ReportDedupPolicy;
import com.telrolin.report.ReportRetryPolicy;
import com.telrolin.sdk.internal.WeChatBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Every member is static, so one SDK instance serves the process. init replaces config and
 * orchestrator each time it passes its checks. initGuard, sessionFactory and privacyGate are built
 * once and shared by every init and ad call.
 */
public final class TelroLin {
    /**
     * Manifest meta-data keys. init reads them only to fill an app id or WeChat app id that the
     * passed config leaves empty, so a value set in the config wins.
     */
    public static final String APP_ID_META_DATA = "com.telrolin.APP_ID";
    public static final String WECHAT_APP_ID_META_DATA = "com.telrolin.WECHAT_APP_ID";

    public static final InitGuard initGuard = new InitGuard();
    public static final AdSessionFactory sessionFactory = new AdSessionFactory();
    public static final PrivacyGate privacyGate = new PrivacyGate();
    /**
     * Each method reads this into a local once, so a concurrent init cannot swap it in the middle
     * of a call; volatile makes the new value visible to other threads.
     */
    public static volatile WbtInitConfig config;
    public static volatile DefaultAdOrchestrator orchestrator;

    /**
     * callback is called without a null check on every path, so it must be given. On the non-V2
     * path it is answered synchronously on the calling thread; on the V2 path it is answered later
     * on the main thread.
     */
    public static void init(Context context, WbtInitConfig initConfig, WbtInitCallback callback) {
        WbtInitConfig checked = initConfig;
        // Meta-data is read only when both context and config are present; a null of either goes
        // straight to the error check below.
        if (context != null && checked != null) {
            Bundle meta = null;
            try {
                meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
            } catch (Throwable ignored) {
                // Without meta-data only the configured ids are used.
            }
            checked = checked.withAppIdIfEmpty(MetaDataReader.readString(meta, new String[]{APP_ID_META_DATA}))
                    .withWechatAppIdIfEmpty(MetaDataReader.readString(meta, new String[]{WECHAT_APP_ID_META_DATA}));
        }
        // The null-context error is checked first, so it is reported even when the config is also
        // invalid.
        WbtError error = context == null
                ? new WbtError(WbtErrorCode.INIT_FAILED, "context is null") : initGuard.checkInit(checked);
        if (error != null) {
            callback.onError(error);
            return;
        }
        // The logger and debug flag are installed before anything below logs.
        WbtLog.setLogger(checked.logger);
        WbtLog.setDebugEnabled(checked.debug);
        privacyGate.update(checked.consentConfig);
        // Set even when wechatAppId is null, which clears any id from an earlier init.
        WeChatBridge.appId = checked.wechatAppId;
        Context app = context.getApplicationContext();
        // The report engine gets the V2 base URL only when SDK V2 is enabled, and null otherwise.
        ReportConfig reportConfig = new ReportConfig(checked.reportUrl, checked.reportTimeoutMs,
                new ReportRetryPolicy(checked.reportMaxRetryCount, checked.reportRetryDelayMs),
                new ReportBatchPolicy(checked.reportBatchSize, checked.reportBatchTimeoutMs),
                new ReportDedupPolicy(checked.reportDeduplicationEnabled, checked.reportDeduplicationWindowMs),
                checked.sdkV2Enabled ? checked.sdkV2BaseUrl : null, checked.appId, app.getPackageName(),
                checked.sdkV2TestMode, app);
        AdapterRegistry registry = new AdapterRegistry();
        registry.register(new ApiAdapterFactory());
        // Only the old orchestrator's report engine is shut down; the old orchestrator itself is
        // simply replaced below.
        DefaultAdOrchestrator previous = orchestrator;
        if (previous != null) {
            previous.reportEngine.shutdown();
        }
        // The old config is kept before the overwrite, because the V2 branch compares against it
        // to decide whether the stored session still applies.
        WbtInitConfig previousConfig = config;
        // config is published before orchestrator. A load that runs between these two assignments
        // still reaches the previous orchestrator.
        config = checked;
        orchestrator = new DefaultAdOrchestrator(app, checked, privacyGate,
                new RemoteStrategyRepository(app, checked, new HttpStrategyTransport(),
                        new FileStrategyCache(new File(app.getCacheDir(), "telrolin/strategy"))),
                registry, new DefaultBiddingEngine(new PriceResolver(), new LocalBudgetChecker()),
                new DefaultRenderEngine(), new DefaultExposureTracker(), new DefaultReportEngine(reportConfig),
                new MainThreadExecutor());
        // Without V2, the static base URL is cleared so that a client from an earlier V2 init does
        // not keep it. Success is then reported at once.
        if (!checked.sdkV2Enabled) {
            SdkV2Client.baseUrl = null;
            WbtLog.i("TelroLin initialized");
            callback.onSuccess();
            return;
        }
        // A first V2 init (no previous config) always clears the session. So does any change among
        // the three values. For example, a re-init with the same app id and token but a new base
        // URL drops the session.
        if (previousConfig == null || !Objects.equals(previousConfig.appId, checked.appId)
                || !Objects.equals(previousConfig.token, checked.token)
                || !Objects.equals(previousConfig.sdkV2BaseUrl, checked.sdkV2BaseUrl)) {
            // The session was issued to another app, token or server.
            SdkV2SessionStore.clear();
        }
        // The config store is configured before refresh starts, because the completion check below
        // reads runtime from it.
        SdkV2ConfigStore.configure(app, checked.appId, checked.token);
        // The new orchestrator is captured in a local so the refresh completion uses it even if
        // another init replaces the field meanwhile.
        DefaultAdOrchestrator started = orchestrator;
        started.sdkV2Client = new SdkV2Client(checked.sdkV2BaseUrl, checked.appId, checked.token,
                app.getPackageName(), checked.sdkV2TestMode);
        // The completion hops to the main thread. Success is judged by whether the store holds a
        // runtime config for the current time, not by how the refresh went.
        started.sdkV2Client.refresh(() -> started.mainThread.execute(() -> {
            if (SdkV2ConfigStore.runtime(System.currentTimeMillis()) == null) {
                callback.onError(new WbtError(WbtErrorCode.INIT_FAILED, "SDK V2 config is unavailable"));
            } else {
                WbtLog.i("TelroLin initialized with SDK V2");
                callback.onSuccess();
            }
        }));
    }

    /** The orchestrator, or null after answering the callback with the error that stops the call. */
    private static DefaultAdOrchestrator ready(WbtAdRequest request, boolean needsRequest, ErrorSink sink) {
        // Errors come in priority order: no orchestrator gives checkInit(null), which is
        // INIT_NOT_READY. Otherwise a missing request, when one is needed, gives
        // checkRequest(null, false), which is UNKNOWN. No other request rule is checked here.
        DefaultAdOrchestrator current = orchestrator;
        WbtError error = current == null ? initGuard.checkInit(null)
                : needsRequest && request == null ? initGuard.checkRequest(null, false) : null;
        if (error != null) {
            // With a null callback the error is dropped, and the public call returns having done
            // nothing.
            if (sink != null) {
                sink.onError(error);
            }
            return null;
        }
        return current;
    }

    /**
     * Lets ready answer the ad, preload and strategy-preload callbacks alike, through method
     * references to their onError.
     */
    private interface ErrorSink {
        void onError(WbtError error);
    }

    public static void load(WbtAdRequest request, WbtAdCallback callback) {
        // A session is created only after ready passes, so a rejected call never reaches the
        // session factory.
        DefaultAdOrchestrator current = ready(request, true, callback == null ? null : callback::onError);
        if (current != null) {
            current.load(sessionFactory.create(request), callback);
        }
    }

    public static void loadAndShow(WbtAdRequest request, WbtAdCallback callback) {
        DefaultAdOrchestrator current = ready(request, true, callback == null ? null : callback::onError);
        if (current != null) {
            current.loadAndShow(sessionFactory.create(request), callback);
        }
    }

    public static void preload(WbtAdRequest request, WbtAdPreloadCallback callback) {
        DefaultAdOrchestrator current = ready(request, true, callback == null ? null : callback::onError);
        if (current != null) {
            current.preload(sessionFactory.create(request), callback);
        }
    }

    /**
     * These four preload and lifecycle calls skip ready. Before init they return false or do
     * nothing, with no error reported.
     */
    public static boolean isPreloaded(String placementId, WbtAdType adType) {
        DefaultAdOrchestrator current = orchestrator;
        return current != null && current.isPreloaded(placementId, adType);
    }

    public static void cancelPreload(String placementId, WbtAdType adType) {
        DefaultAdOrchestrator current = orchestrator;
        if (current != null) {
            current.cancelPreload(placementId, adType);
        }
    }

    public static void clearPreloaded(String placementId, WbtAdType adType) {
        DefaultAdOrchestrator current = orchestrator;
        if (current != null) {
            current.clearPreloaded(placementId, adType);
        }
    }

    public static void destroy(String placementId, WbtAdType adType) {
        DefaultAdOrchestrator current = orchestrator;
        if (current != null) {
            current.destroy(placementId, adType);
        }
    }

    public static void preloadStrategy(String placementId, WbtAdType adType, WbtStrategyPreloadCallback callback) {
        // needsRequest is false, so only the init state is checked; placementId and adType go to
        // the repository unchecked.
        DefaultAdOrchestrator current = ready(null, false, callback == null ? null : callback::onError);
        if (current == null) {
            return;
        }
        current.strategyRepository.preload(placementId, adType, new StrategyCallback() {
            @Override
            public void onSuccess(PlacementStrategy strategy) {
                // The fetched strategy is not passed on; the callback gets back only the ids it
                // asked for.
                if (callback != null) {
                    callback.onSuccess(placementId, adType);
                }
            }

            @Override
            public void onError(WbtError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * The gate is updated even before init. init itself calls privacyGate.update with its config's
     * consent, so a consent set before init is overwritten by that call.
     */
    public static void updateConsent(WbtConsentConfig consent) {
        applyConsent(privacyGate.update(consent));
    }

    /** Later loads answer PRIVACY_CONSENT_WITHDRAWN. */
    public static void withdrawConsent() {
        applyConsent(privacyGate.withdraw());
    }

    /**
     * Before init, config is null and only the gate changes.
     */
    private static void applyConsent(WbtConsentConfig consent) {
        WbtInitConfig current = config;
        DefaultAdOrchestrator currentOrchestrator = orchestrator;
        if (current != null) {
            // The orchestrator gets the same new config object, so the SDK and the orchestrator
            // agree on consent.
            config = current.withConsent(consent);
            if (currentOrchestrator != null) {
                currentOrchestrator.config = config;
            }
        }
    }

    /** Reports the local state: config validity, consent and the SDK V2 config version. */
    public static void diagnose(WbtDiagnosticCallback callback) {
        // callback must be non-null. Before init, it gets the INIT_NOT_READY error instead of a
        // result.
        WbtInitConfig current = config;
        if (current == null) {
            callback.onError(initGuard.checkInit(null));
            return;
        }
        // The stored config is validated again, so consent changes applied after init are
        // reflected in the "config=" entry.
        WbtError error = initGuard.checkInit(current);
        List<String> checks = new ArrayList<>();
        // The check list holds entries such as "config=valid", "consent=" followed by the gate's
        // state name, and "sdkV2=enabled" or "sdkV2=disabled".
        checks.add("config=" + (error == null ? "valid" : error.code.name()));
        checks.add("consent=" + privacyGate.current().state().name());
        checks.add("sdkV2=" + (current.sdkV2Enabled ? "enabled" : "disabled"));
        // The config version is read from the store even when SDK V2 is disabled. App id and token
        // are reported only as present or absent, never by value.
        callback.onSuccess(new WbtDiagnosticResult(SdkV2ConfigStore.currentVersion(System.currentTimeMillis()),
                !WbtInitConfig.isNullOrEmpty(current.appId), !WbtInitConfig.isNullOrEmpty(current.token), checks));
    }
}
