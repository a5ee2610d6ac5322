/*
 * Renders an HTML/MRAID creative inside a WebView and passes the creative's MRAID calls to the
 * host through a JavaScript interface and a RenderCallback. The constructor checks the markup,
 * starts a LoadBudget and a ready timeout, and loads the wrapped HTML. The view becomes ready only
 * after both the page-finished event and the creative's documentLoaded call, and only if the
 * budget has not run out. Every https subresource is counted against that shared budget, and any
 * failure, timeout or destroy marks it expired. Expand and resize move the view into an overlay
 * over the activity content, and close or collapse puts it back.
 */
package com.telrolin.render;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telrolin.obfuscated.telrolin_mraid.LoadBudget;
import com.telrolin.obfuscated.telrolin_mraid.MraidUtils;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** WebView that renders a local HTML/MRAID creative and bridges MRAID calls to the host. */
public final class HtmlMraidAdView extends WebView implements RenderLifecycleController {
  private static final int POLL_INTERVAL_MS = 200;
  /**
   * Name under which MraidJsBridge is exposed to page script; onDestroy removes it by this name.
   */
  private static final String NATIVE_BRIDGE = "WBTMraidNative";
  /**
   * Base URL for loadDataWithBaseURL. Navigation checks compare main-frame URLs with it exactly,
   * so only the initial document counts as an expected page load.
   */
  private static final String BASE_URL = "https://sdk.webetter-ad.invalid/";

  // Outcomes of reserving a creative resource request against the load budget.
  private static final int REQUEST_ALLOWED = 1;
  private static final int REQUEST_TIMEOUT = 2;
  private static final int REQUEST_LIMIT = 3;
  private static final int REDIRECT_LIMIT = 4;
  /**
   * REQUEST_CLOSED means an earlier verdict or failLoad already expired the budget, so the request
   * is blanked without reporting a second failure.
   */
  private static final int REQUEST_CLOSED = 5;

  /**
   * Main-looper handler, so the timeout and poll tasks change view state on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final RenderCallback callback;
  /**
   * Shared with shouldInterceptRequest, which runs off the UI thread, so every read and write of
   * its fields is done while synchronized on the budget itself.
   */
  private final LoadBudget loadBudget;
  /**
   * Kept as a field so removeCallbacks can cancel the same Runnable instance that was posted.
   */
  private final Runnable loadTimeoutTask = this::checkLoadTimeout;
  /**
   * Flipped once by failLoad's compareAndSet, so dismissWithError is posted at most once even when
   * failures arrive from both background and UI threads.
   */
  private final AtomicBoolean loadFailed = new AtomicBoolean();
  /**
   * Guarantees onImageLoadCompleted is delivered at most once, whether the load succeeds in
   * checkReadyAndShow or fails in dismissWithError.
   */
  private final AtomicBoolean loadCompleteNotified = new AtomicBoolean();

  /**
   * pageFinished and documentLoaded must both be true before checkReadyAndShow marks the view
   * ready.
   */
  private boolean pageFinished;
  private boolean documentLoaded;
  private boolean ready;
  /**
   * shown records that onShow ran; visible is cleared by onPause and restored from shown by
   * onResume, so resuming before onShow leaves the ad not visible.
   */
  private boolean shown;
  private boolean visible;
  private boolean destroyed;
  /**
   * Stops a second poll chain from starting while one is already queued.
   */
  private boolean pollScheduled;
  /**
   * Starts at -1 so the first volume read always differs and is pushed to the page.
   */
  private float audioVolume = -1f;
  /**
   * MRAID state; the bridge reports "loading" until ready regardless of this value.
   */
  private String state = "loading";

  /**
   * originalParent, originalLayoutParams and originalIndex are saved by expandInto and used by
   * collapse to put the view back where it was.
   */
  private ViewGroup originalParent;
  private ViewGroup.LayoutParams originalLayoutParams;
  private int originalIndex = -1;
  private FrameLayout expandContainer;
  private Button closeButton;
  /**
   * applyOrientation does nothing until the creative has sent valid orientation properties at
   * least once.
   */
  private boolean orientationPropertiesSet;
  private boolean allowOrientationChange = true;
  private String forceOrientation = "none";
  private boolean orientationLocked;
  /**
   * Captured only when the lock is first taken, so repeated applyOrientation calls keep the host's
   * original orientation for restoreOrientation.
   */
  private int savedOrientation;
  /**
   * Weak so a locked activity is not kept alive by this view.
   */
  private WeakReference<Activity> hostActivityRef;

  /**
   * Passes a timeout of 0 and leaves the budget length to MraidUtils.toLimit.
   */
  public HtmlMraidAdView(Context context, String html, RenderCallback callback) {
    this(context, html, callback, 0);
  }

  /**
   * Rejects markup that fails MraidUtils.isSafeCreative with IllegalArgumentException. Settings,
   * the bridge, the client and the timeout are all set up before loadDataWithBaseURL, so the first
   * navigation and any early script call are handled by them.
   */
  public HtmlMraidAdView(Context context, String html, RenderCallback callback, int timeoutMs) {
    super(context);
    if (!MraidUtils.isSafeCreative(html)) throw new IllegalArgumentException("unsafe HTML/MRAID creative");
    this.callback = callback;
    int timeout = MraidUtils.toLimit(timeoutMs);
    this.loadBudget = new LoadBudget(timeout, SystemClock.elapsedRealtime());
    setBackgroundColor(Color.TRANSPARENT);
    // Stays invisible until checkReadyAndShow makes it VISIBLE.
    setVisibility(View.INVISIBLE);
    configureSettings();
    addJavascriptInterface(new MraidJsBridge(), NATIVE_BRIDGE);
    setWebViewClient(new MraidWebViewClient());
    // Armed before loading so a page that never finishes still fails once the budget runs out.
    scheduleReadyTimeout();

    String baseHtml = MraidUtils.wrapHtml(html);
    loadDataWithBaseURL(BASE_URL, baseHtml, "text/html", "utf-8", null);
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  private void configureSettings() {
    // Removes these named interfaces so page script sees only NATIVE_BRIDGE.
    removeJavascriptInterface("searchBoxJavaBridge_");
    removeJavascriptInterface("accessibility");
    removeJavascriptInterface("accessibilityTraversal");
    WebSettings settings = getSettings();
    // JavaScript is needed for the MRAID bridge; the other settings turn off storage, file and
    // content access, mixed content, pop-up windows and geolocation, need a gesture for media and
    // skip the cache.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(false);
    settings.setDatabaseEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setGeolocationEnabled(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
  }

  /**
   * WebViewClient that decides which navigations and subresource loads may proceed and turns load,
   * TLS and safe-browsing errors into failLoad.
   */
  private final class MraidWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request == null ? null : request.getUrl();
      boolean mainFrame = request != null && request.isForMainFrame();
      boolean userGesture = request != null && request.hasGesture();
      String requestUrl = uri == null ? null : uri.toString();
      if (!mainFrame) return !MraidUtils.isAllowedUrl(requestUrl);
      if (BASE_URL.equals(requestUrl)) return false;
      if (userGesture && MraidUtils.isAllowedUrl(requestUrl) && callback != null) callback.onClick();
      return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {
      Uri uri = rawUrl == null ? null : Uri.parse(rawUrl);
      String requestUrl = uri == null ? null : uri.toString();
      return !BASE_URL.equals(requestUrl);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      String url = request == null || request.getUrl() == null ? null : request.getUrl().toString();
      boolean https = false;
      if (url != null) {
        try {
          URI uri = URI.create(url.trim());
          https = uri.getScheme() != null && "https".equalsIgnoreCase(uri.getScheme());
        } catch (Exception ignored) {
          // Malformed URLs are not counted as https requests.
        }
      }
      // Checks run in a fixed order: an already expired budget, then the time limit unless
      // deferred, then the request count, then the redirect count. requestCount is incremented
      // before the compare, so with maxRequests 3 the fourth https request trips the limit.
      // Redirects are counted only after passing the request limit, and only on API 24 and up.
      if (https) {
        boolean redirect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request != null && request.isRedirect();
        long now = SystemClock.elapsedRealtime();
        int verdict;
        synchronized (loadBudget) {
          if (loadBudget.expired) {
            verdict = REQUEST_CLOSED;
          } else if (!loadBudget.deferred && loadBudget.remainingAt(now) <= 0L) {
            loadBudget.expired = true;
            verdict = REQUEST_TIMEOUT;
          } else if (++loadBudget.requestCount > loadBudget.maxRequests) {
            loadBudget.expired = true;
            verdict = REQUEST_LIMIT;
          } else if (redirect && ++loadBudget.redirectCount > loadBudget.maxRedirects) {
            loadBudget.expired = true;
            verdict = REDIRECT_LIMIT;
          } else {
            verdict = REQUEST_ALLOWED;
          }
        }
        // Each failing verdict has already expired the budget under the lock; the failure is
        // reported after the lock is released and the request is blanked.
        if (verdict == REQUEST_LIMIT) {
          failLoad("HTML resource request limit exceeded");
          return emptyResponse();
        }
        if (verdict == REDIRECT_LIMIT) {
          failLoad("HTML resource redirect limit exceeded");
          return emptyResponse();
        }
        if (verdict == REQUEST_TIMEOUT) {
          failLoad("HTML resource load timeout");
          return emptyResponse();
        }
        if (verdict == REQUEST_CLOSED) {
          return emptyResponse();
        }
      }
      // Allowed https requests and all non-https requests end up here, so the allow-list applies
      // to both.
      return MraidUtils.isAllowedUrl(url) ? null : emptyResponse();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Any main-frame page start other than BASE_URL fails the load, even after the ad is ready,
      // in which case dismissWithError ends with onClose.
      if (!destroyed && !BASE_URL.equals(url)) failLoad("unexpected main frame navigation");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Late finish events after ready or failure are ignored so they cannot trigger readiness
      // again.
      if (destroyed || loadFailed.get() || ready) return;
      if (!BASE_URL.equals(url)) {
        failLoad("unexpected main frame navigation");
        return;
      }
      pageFinished = true;
      checkReadyAndShow(HtmlMraidAdView.this);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (destroyed) return;
      // Errors on subresources are ignored; only a failed main document ends the load.
      if (request == null || !request.isForMainFrame()) return;
      failLoad("HTML main document load failed");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older overload, which is only called for the main document, so it always fails the load.
      if (!destroyed) failLoad("HTML main document load failed");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // The TLS error is cancelled instead of proceeding, and the load fails even if the ad was
      // already shown.
      if (handler != null) handler.cancel();
      failLoad("HTML resource TLS validation failed");
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse response) {
      // backToSafety needs API 27; the load fails on every API level.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && response != null) response.backToSafety(true);
      failLoad("HTML resource blocked by safe browsing");
    }
  }

  /**
   * Methods run on a WebView background thread. Those that change state post to the UI thread;
   * getState and isViewable read the fields directly.
   */
  private final class MraidJsBridge {
    @JavascriptInterface
    public void open(String url) {
      // The URL argument is ignored; only a click is reported to the host.
      post(() -> {
        if (!destroyed && callback != null) callback.onClick();
      });
    }

    @JavascriptInterface
    public void close() {
      // close collapses an expanded or resized ad, while unload below removes it and sets state to
      // "hidden".
      post(() -> closeAd(false));
    }

    @JavascriptInterface
    public void unload() {
      post(() -> closeAd(true));
    }

    @JavascriptInterface
    public void expand(String url) {
      post(() -> expandAd(HtmlMraidAdView.this, url));
    }

    @JavascriptInterface
    public void resize(String json) {
      post(() -> applyResize(json));
    }

    @JavascriptInterface
    public void setOrientationProperties(String json) {
      post(() -> applyOrientationProperties(json));
    }

    @JavascriptInterface
    public void documentLoaded() {
      post(() -> {
        // Second readiness condition; checkReadyAndShow waits for pageFinished as well.
        documentLoaded = true;
        checkReadyAndShow(HtmlMraidAdView.this);
      });
    }

    @JavascriptInterface
    public String getState() {
      // Reports "hidden" after destroy and "loading" until ready, whatever state holds.
      return destroyed ? "hidden" : (ready ? state : "loading");
    }

    @JavascriptInterface
    public boolean isViewable() {
      return visible && ready && !destroyed;
    }

    /**
     * Needs a ready view. allowOrientationChange must be a JSON boolean, so the string "true" is
     * rejected, and a missing forceOrientation gives "" and is rejected too. For example
     * {"allowOrientationChange":true,"forceOrientation":" Portrait "} passes; the raw value is
     * stored and applyOrientation normalizes it again.
     */
    private void applyOrientationProperties(String json) {
      if (destroyed || !ready) return;
      try {
        JSONObject properties = new JSONObject(json == null ? "{}" : json);
        Object allowChange = properties.opt("allowOrientationChange");
        String force = properties.optString("forceOrientation", "");
        String normalized = force == null ? "" : force.trim().toLowerCase(Locale.US);
        boolean validForce = "none".equals(normalized) || "portrait".equals(normalized) || "landscape".equals(normalized);
        if (!(allowChange instanceof Boolean) || !validForce) {
          fireError("invalid orientation properties", "setOrientationProperties");
          return;
        }
        allowOrientationChange = (Boolean) allowChange;
        forceOrientation = force;
        orientationPropertiesSet = true;
        // Applied now only while visible; otherwise onResume applies it later.
        if (visible) applyOrientation();
      } catch (Exception ignored) {
        fireError("invalid orientation properties", "setOrientationProperties");
      }
    }

    /**
     * Allowed only from "default" when not already expanded. Sizes and offsets are in dp and
     * converted to pixels; at density 2.0 a width of 320 becomes 640 px, which must fit inside the
     * activity content view.
     */
    private void applyResize(String json) {
      if (destroyed || !ready || expandContainer != null || !"default".equals(state)) {
        fireError("resize is only allowed from default state", "resize");
        return;
      }
      try {
        JSONObject payload = new JSONObject(json == null ? "{}" : json);
        int width = toDensityPixels(payload.optInt("width", 0));
        int height = toDensityPixels(payload.optInt("height", 0));
        if (width <= 0 || height <= 0) {
          fireError("resize width and height must be positive", "resize");
          return;
        }
        Activity activity = findActivity(getContext());
        ViewGroup host = activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
        if (host == null || width > host.getWidth() || height > host.getHeight()) {
          fireError("resize exceeds host bounds", "resize");
          return;
        }
        int[] adLocation = new int[2];
        getLocationOnScreen(adLocation);
        int[] hostLocation = new int[2];
        host.getLocationOnScreen(hostLocation);
        // Position is the ad's on-screen box relative to the host plus the offset, then clamped so
        // the box stays inside the host; with host width 1080 and width 640, a left of 600 is
        // clamped to 440.
        int left = adLocation[0] - hostLocation[0] + toDensityPixels(payload.optInt("offsetX", 0));
        int top = adLocation[1] - hostLocation[1] + toDensityPixels(payload.optInt("offsetY", 0));
        left = Math.max(0, Math.min(left, host.getWidth() - width));
        top = Math.max(0, Math.min(top, host.getHeight() - height));
        expandInto(host, "resized", width, height, left, top);
      } catch (Exception ignored) {
        fireError("invalid resize properties", "resize");
      }
    }
  }

  /**
   * Runs only after both pageFinished and documentLoaded, and only once. If time remains, the
   * budget is marked deferred and stopped, so later timeouts, pauses and intercepted requests no
   * longer count time. If it has expired or run out, the load fails instead.
   */
  private static void checkReadyAndShow(HtmlMraidAdView view) {
    if (view.destroyed || view.loadFailed.get() || view.ready) return;
    if (!(view.pageFinished && view.documentLoaded)) return;
    LoadBudget loadBudget = view.loadBudget;
    boolean budgetAvailable;
    synchronized (loadBudget) {
      if (loadBudget.expired || loadBudget.deferred) {
        budgetAvailable = false;
      } else if (loadBudget.remainingAt(SystemClock.elapsedRealtime()) <= 0L) {
        loadBudget.expired = true;
        budgetAvailable = false;
      } else {
        loadBudget.deferred = true;
        loadBudget.running = false;
        budgetAvailable = true;
      }
    }
    if (!budgetAvailable) {
      view.failLoad("HTML resource load timeout");
      return;
    }
    // The pending timeout is cancelled because the budget no longer applies once ready.
    view.handler.removeCallbacks(view.loadTimeoutTask);
    view.ready = true;
    view.state = "default";
    // Pixels to dp with density floored at 1, so 640 px at density 2.0 gives 320.
    int widthDp = Math.max(0, Math.round(view.getWidth() / Math.max(1f, view.getResources().getDisplayMetrics().density)));
    int heightDp = Math.max(0, Math.round(view.getHeight() / Math.max(1f, view.getResources().getDisplayMetrics().density)));
    String js = "window.__wbtMraidReady&&window.__wbtMraidReady(" + widthDp + "," + heightDp + ");";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !view.destroyed) {
      view.evaluateJavascript(js, null);
    }
    if (view.visible) view.updateViewability();
    view.setVisibility(View.VISIBLE);
    if (view.loadCompleteNotified.compareAndSet(false, true) && view.callback != null) {
      view.callback.onImageLoadCompleted(1, 1, 0);
    }
  }

  /**
   * Only one-part expand is supported, so any non-blank URL is rejected. The host content view
   * must already be laid out, because its size becomes the expanded size.
   */
  private static void expandAd(HtmlMraidAdView view, String url) {
    if (view.destroyed || !view.ready) return;
    if (url != null && !url.trim().isEmpty()) {
      view.fireError("two-part expand is disabled", "expand");
      return;
    }
    if (view.expandContainer != null || !"default".equals(view.state)) {
      view.fireError("expand is only allowed from default state", "expand");
      return;
    }
    Activity activity = findActivity(view.getContext());
    ViewGroup host = activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
    if (host == null || host.getWidth() <= 0 || host.getHeight() <= 0) {
      view.fireError("host container is unavailable", "expand");
      return;
    }
    // Fill the whole host content area.
    view.expandInto(host, "expanded", host.getWidth(), host.getHeight(), 0, 0);
  }

  /**
   * When already locked, the stored activity is reused so restoreOrientation targets the same one.
   * "portrait" and "landscape" force that orientation. "none" with allowOrientationChange leaves
   * it unspecified, and without it locks to the current orientation, or to
   * SCREEN_ORIENTATION_LOCKED when the current one is neither.
   */
  private void applyOrientation() {
    if (!orientationPropertiesSet || destroyed || !visible) return;
    Activity activity = orientationLocked && hostActivityRef != null ? hostActivityRef.get() : findActivity(getContext());
    if (activity == null || activity.isFinishing()
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
      fireError("host activity is unavailable", "setOrientationProperties");
      return;
    }
    boolean previousLockState = orientationLocked;
    try {
      boolean allow = allowOrientationChange;
      String force = forceOrientation;
      int currentOrientation = activity.getResources().getConfiguration().orientation;
      int requested;
      String orientation = force == null ? "" : force.trim().toLowerCase(Locale.US);
      if ("portrait".equals(orientation)) requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      else if ("landscape".equals(orientation)) requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      else if ("none".equals(orientation)) {
        if (allow) requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else requested = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
      } else {
        throw new IllegalArgumentException("invalid forceOrientation");
      }
      // Saved only on the first lock, so the host's own setting survives repeated calls.
      if (!orientationLocked) savedOrientation = activity.getRequestedOrientation();
      activity.setRequestedOrientation(requested);
      if (!orientationLocked) hostActivityRef = new WeakReference<>(activity);
      orientationLocked = true;
    } catch (RuntimeException ignored) {
      // A lock taken before this call is kept; only a lock this call would have started is undone.
      if (!previousLockState) {
        hostActivityRef = null;
        orientationLocked = false;
      }
      fireError("host rejected orientation change", "setOrientationProperties");
    }
  }

  /**
   * Lock fields are cleared before the activity checks, so an activity that is gone or finishing
   * is not retried later.
   */
  private void restoreOrientation() {
    if (!orientationLocked) return;
    Activity activity = hostActivityRef == null ? null : hostActivityRef.get();
    orientationLocked = false;
    hostActivityRef = null;
    if (activity == null || activity.isFinishing()
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))
      return;
    try {
      activity.setRequestedOrientation(savedOrientation);
    } catch (RuntimeException ignored) {
      // Restoring the orientation is best effort.
    }
  }

  /**
   * Saves the current parent, index and layout params, then moves the view into a new transparent
   * FrameLayout filling the host, placed by margins. The close button is 44 dp at the ad's
   * top-right corner, clamped to its left edge when the ad is narrower than the button: left 0,
   * width 1080 and a 132 px button give a margin of 948.
   */
  private void expandInto(ViewGroup host, String nextState, int width, int height, int left, int top) {
    if (!(getParent() instanceof ViewGroup)) {
      fireError("ad parent is unavailable", nextState);
      return;
    }
    ViewGroup oldParent = (ViewGroup) getParent();
    originalParent = oldParent;
    originalIndex = oldParent.indexOfChild(this);
    originalLayoutParams = getLayoutParams();
    oldParent.removeView(this);
    expandContainer = new FrameLayout(getContext());
    expandContainer.setBackgroundColor(Color.TRANSPARENT);
    host.addView(expandContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    params.leftMargin = left;
    params.topMargin = top;
    expandContainer.addView(this, params);

    closeButton = new Button(getContext());
    closeButton.setText("×");
    closeButton.setContentDescription("关闭广告");
    closeButton.setTextSize(24f);
    closeButton.setOnClickListener(unused -> closeAd(false));
    int buttonSize = toDensityPixels(44);
    FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.LEFT);
    buttonParams.leftMargin = Math.max(left, left + width - buttonSize);
    buttonParams.topMargin = top;
    expandContainer.addView(closeButton, buttonParams);
    expandContainer.bringChildToFront(closeButton);
    // Posted so the state change and size report run in a later main-thread message, after the
    // view has been moved.
    post(() -> setState(nextState));
  }

  /**
   * Rounds dp to pixels with density floored at 1 and the result floored at 0; 44 at density 2.75
   * gives 121.
   */
  private int toDensityPixels(int value) {
    float density = Math.max(1f, getResources().getDisplayMetrics().density);
    return Math.max(0, Math.round(value * density));
  }

  /**
   * A close while expanded or resized only collapses the ad. A close in the default state stops
   * visibility and polling, restores orientation and calls onClose, leaving state unchanged. An
   * unload also removes the overlay, forgets the original position and sets "hidden".
   */
  private void closeAd(boolean unload) {
    if (destroyed) return;
    if (expandContainer != null && !unload) {
      collapse();
      return;
    }
    if (unload) {
      if (expandContainer != null) {
        expandContainer.removeView(this);
        if (expandContainer.getParent() instanceof ViewGroup) ((ViewGroup) expandContainer.getParent()).removeView(expandContainer);
      }
      expandContainer = null;
      closeButton = null;
      originalParent = null;
      originalLayoutParams = null;
      originalIndex = -1;
      setState("hidden");
    }
    shown = false;
    visible = false;
    pollScheduled = false;
    handler.removeCallbacks(pollTask);
    restoreOrientation();
    if (callback != null) callback.onClose();
  }

  /**
   * Copies the saved fields to locals and clears them before re-adding, so the view is put back
   * only if it is detached. The index is clamped to the parent's current child count in case
   * children were removed meanwhile.
   */
  private void collapse() {
    FrameLayout localContainer = expandContainer;
    ViewGroup localOriginalParent = originalParent;
    ViewGroup.LayoutParams localOriginalLayoutParams = originalLayoutParams;
    int localOriginalIndex = originalIndex;
    if (localContainer != null) {
      localContainer.removeView(this);
      if (localContainer.getParent() instanceof ViewGroup) ((ViewGroup) localContainer.getParent()).removeView(localContainer);
    }
    expandContainer = null;
    closeButton = null;
    originalParent = null;
    originalLayoutParams = null;
    originalIndex = -1;
    if (localOriginalParent != null && getParent() == null) {
      int index = Math.max(0, Math.min(localOriginalIndex, localOriginalParent.getChildCount()));
      if (localOriginalLayoutParams != null) localOriginalParent.addView(this, index, localOriginalLayoutParams);
      else localOriginalParent.addView(this, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    post(() -> setState("default"));
  }

  /**
   * Pushes the new state and the current size in dp to the page, then refreshes exposure if
   * visible.
   */
  private void setState(String newState) {
    state = newState;
    int widthDp = Math.max(0, Math.round(getWidth() / Math.max(1f, getResources().getDisplayMetrics().density)));
    int heightDp = Math.max(0, Math.round(getHeight() / Math.max(1f, getResources().getDisplayMetrics().density)));
    String js = "window.__wbtMraidSetState&&window.__wbtMraidSetState(" + JSONObject.quote(newState) + ","
        + widthDp + "," + heightDp + ");";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !destroyed) {
      evaluateJavascript(js, null);
    }
    if (visible) updateViewability();
  }

  /**
   * Calls onResume so the budget clock restarts and orientation is applied, then starts the
   * exposure poll if none is queued.
   */
  public final void onShow() {
    if (destroyed) return;
    shown = true;
    visible = true;
    onResume();
    updateViewability();
    if (!pollScheduled && !destroyed && visible) {
      pollScheduled = true;
      handler.postDelayed(pollTask, POLL_INTERVAL_MS);
    }
  }

  @Override
  public final void onPause() {
    if (destroyed) return;
    visible = false;
    pollScheduled = false;
    handler.removeCallbacks(pollTask);
    synchronized (loadBudget) {
      if (!loadBudget.expired && !loadBudget.deferred && loadBudget.running) {
        loadBudget.remainingMs = loadBudget.remainingAt(SystemClock.elapsedRealtime());
        loadBudget.running = false;
      }
    }
    handler.removeCallbacks(loadTimeoutTask);
    restoreOrientation();
    super.onPause();
    setExposure(0d, new Rect());
  }

  @Override
  public final void onResume() {
    if (destroyed) return;
    super.onResume();
    visible = shown;
    long now = SystemClock.elapsedRealtime();
    long remaining;
    synchronized (loadBudget) {
      if (loadBudget.expired || loadBudget.deferred) remaining = 0L;
      else {
        if (!loadBudget.running) {
          loadBudget.running = true;
          loadBudget.startedAt = now;
        }
        remaining = loadBudget.remainingAt(now);
      }
    }
    if (!ready && !loadFailed.get()) {
      if (remaining <= 0L) failLoad("HTML resource load timeout");
      else scheduleReadyTimeout();
    }
    if (visible) {
      applyOrientation();
      if (!pollScheduled && !destroyed && visible) {
        pollScheduled = true;
        handler.postDelayed(pollTask, POLL_INTERVAL_MS);
      }
    }
  }

  /**
   * Runs only once. Expiring the budget makes any later intercepted request return an empty
   * response. The bridge is removed and the page blanked before destroy.
   */
  public final void onDestroy() {
    if (destroyed) return;
    destroyed = true;
    shown = false;
    visible = false;
    pollScheduled = false;
    handler.removeCallbacks(pollTask);
    synchronized (loadBudget) {
      loadBudget.expired = true;
      loadBudget.running = false;
    }
    handler.removeCallbacks(loadTimeoutTask);
    restoreOrientation();
    FrameLayout localContainer = expandContainer;
    if (localContainer != null) {
      localContainer.removeView(this);
      if (localContainer.getParent() instanceof ViewGroup) ((ViewGroup) localContainer.getParent()).removeView(localContainer);
    }
    expandContainer = null;
    closeButton = null;
    originalParent = null;
    originalLayoutParams = null;
    originalIndex = -1;
    removeJavascriptInterface(NATIVE_BRIDGE);
    stopLoading();
    loadUrl("about:blank");
    clearHistory();
    removeAllViews();
    destroy();
  }

  /**
   * A zero delay, for an expired, deferred or used-up budget, runs checkLoadTimeout at once, which
   * fails only a budget that is neither expired nor deferred.
   */
  private void scheduleReadyTimeout() {
    handler.removeCallbacks(loadTimeoutTask);
    long delay;
    synchronized (loadBudget) {
      delay = loadBudget.expired || loadBudget.deferred
          ? 0L
          : Math.max(0L, loadBudget.remainingAt(SystemClock.elapsedRealtime()));
    }
    if (delay <= 0L) {
      checkLoadTimeout();
      return;
    }
    handler.postDelayed(loadTimeoutTask, delay);
  }

  /**
   * Fails the load only when the budget is still open, not deferred, and has no time left.
   */
  private void checkLoadTimeout() {
    boolean expired;
    synchronized (loadBudget) {
      expired = !loadBudget.expired && !loadBudget.deferred
          && loadBudget.remainingAt(SystemClock.elapsedRealtime()) <= 0L;
      if (expired) loadBudget.expired = true;
    }
    if (expired) failLoad("HTML resource load timeout");
  }

  /**
   * May run on a background thread, so the budget is expired under its lock and the dismissal is
   * posted to the UI thread.
   */
  private void failLoad(String reason) {
    if (!loadFailed.compareAndSet(false, true)) return;
    synchronized (loadBudget) {
      loadBudget.expired = true;
      loadBudget.running = false;
    }
    post(() -> dismissWithError(reason, "load"));
  }

  /**
   * An expanded or resized ad is collapsed first. A view that was ready reports onClose;
   * otherwise the failed load is reported through onImageLoadCompleted, at most once.
   */
  private void dismissWithError(String message, String action) {
    if (destroyed) return;
    boolean wasReady = ready;
    shown = false;
    visible = false;
    ready = false;
    pollScheduled = false;
    handler.removeCallbacks(pollTask);
    handler.removeCallbacks(loadTimeoutTask);
    restoreOrientation();
    stopLoading();
    if (expandContainer != null) collapse();
    setVisibility(View.INVISIBLE);
    fireError(message, action);
    if (callback == null) return;
    if (wasReady) {
      callback.onClose();
    } else if (loadCompleteNotified.compareAndSet(false, true)) {
      callback.onImageLoadCompleted(1, 0, 1);
    }
  }

  /**
   * Message and action are quoted with JSONObject.quote so they arrive as JavaScript string
   * literals; nothing runs unless the page defines the handler.
   */
  private void fireError(String message, String action) {
    String js = "window.__wbtMraidFire&&window.__wbtMraidFire('error',"
        + JSONObject.quote(message) + "," + JSONObject.quote(action) + ");";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !destroyed) {
      evaluateJavascript(js, null);
    }
  }

  /**
   * A new stream is built on each call because WebView reads each response's stream.
   */
  private WebResourceResponse emptyResponse() {
    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Clears pollScheduled first so the check below can queue the next run; the chain stops once the
   * view is not visible.
   */
  private final Runnable pollTask = new Runnable() {
    @Override
    public void run() {
      pollScheduled = false;
      if (destroyed || !visible) return;
      updateViewability();
      if (!pollScheduled && !destroyed && visible) {
        pollScheduled = true;
        handler.postDelayed(this, POLL_INTERVAL_MS);
      }
    }
  };

  /**
   * Visible share uses long area products: a 1000x500 view with 1000x250 on screen gives 50. The
   * music-stream volume is pushed as a 0 to 1 fraction only when it changed by at least 0.001.
   */
  private void updateViewability() {
    if (!ready || destroyed) return;
    Rect rect = new Rect();
    boolean active = visible && isShown() && getGlobalVisibleRect(rect);
    double percent = 0d;
    if (active && getWidth() > 0 && getHeight() > 0) {
      long visibleArea = (long) rect.width() * (long) rect.height();
      long totalArea = (long) getWidth() * (long) getHeight();
      percent = Math.min(100d, Math.max(0d, visibleArea * 100d / totalArea));
    }
    setExposure(percent, rect);
    AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    if (audioManager != null) {
      int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      float volume = Math.max(0f, Math.min(1f, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max));
      if (Math.abs(volume - audioVolume) >= 0.001f) {
        audioVolume = volume;
        String js = "window.__wbtMraidSetAudioVolume&&window.__wbtMraidSetAudioVolume(" + volume + ");";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !destroyed) evaluateJavascript(js, null);
      }
    }
  }

  /**
   * Reports the visible box in dp relative to the view's own screen position; zero exposure sends
   * a zero box.
   */
  private void setExposure(double percent, Rect visibleRect) {
    int[] location = new int[2];
    getLocationOnScreen(location);
    double density = Math.max(1d, getResources().getDisplayMetrics().density);
    double x = percent > 0d ? (visibleRect.left - location[0]) / density : 0d;
    double y = percent > 0d ? (visibleRect.top - location[1]) / density : 0d;
    double width = percent > 0d ? visibleRect.width() / density : 0d;
    double height = percent > 0d ? visibleRect.height() / density : 0d;
    String js = "window.__wbtMraidSetExposure&&window.__wbtMraidSetExposure("
        + percent + ",{x:" + x + ",y:" + y + ",width:" + width + ",height:" + height + "},null);";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !destroyed) {
      evaluateJavascript(js, null);
    }
  }

  /**
   * Walks the ContextWrapper chain to an Activity, stopping when a wrapper returns itself as its
   * base; any other context gives null.
   */
  private static Activity findActivity(Context context) {
    Context current = context;
    while (current instanceof ContextWrapper) {
      if (current instanceof Activity) return (Activity) current;
      Context base = ((ContextWrapper) current).getBaseContext();
      if (base == current) break;
      current = base;
    }
    return current instanceof Activity ? (Activity) current : null;
  }
}
