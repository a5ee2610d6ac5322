/*
 * Immutable lifecycle notice that an adapter raises through AdapterLoadCallback.onEvent. The
 * string constants name the event kinds shared by adapters: show, click and close, video progress,
 * splash skip and timeout, render results, and download and install steps. Each event pairs a
 * channel code with one of these names and the wall-clock time it was created.
 */
package com.telrolin.core.source;

public final class AdapterEvent {
    public static final String SHOW = "show";
    public static final String CLICK = "click";
    public static final String CLOSE = "close";
    public static final String VIDEO_CACHED = "video_cached";
    public static final String VIDEO_START = "video_start";
    public static final String VIDEO_CLOSE = "video_close";
    public static final String VIDEO_COMPLETE = "video_complete";
    public static final String VIDEO_SKIP = "video_skip";
    public static final String SPLASH_SKIP = "splash_skip";
    public static final String SPLASH_TIME_OVER = "splash_time_over";
    public static final String RENDER_SUCCESS = "render_success";
    public static final String RENDER_FAILED = "render_failed";
    public static final String DOWNLOAD_START = "download_start";
    public static final String DOWNLOAD_COMPLETE = "download_complete";
    public static final String DOWNLOAD_PROMPT_SHOW = "download_prompt_show";
    public static final String DOWNLOAD_PROMPT_DISMISS = "download_prompt_dismiss";
    public static final String DOWNLOAD_PROMPT_CANCEL = "download_prompt_cancel";
    public static final String INSTALL_START = "install_start";
    public static final String INSTALLED = "installed";

    public final String channelCode;
    public final String eventName;
    public final long eventTimeMs;

    /**
     * The timestamp comes from System.currentTimeMillis at construction rather than from the
     * caller, so it is the moment the event object was built.
     */
    public AdapterEvent(String channelCode, String eventName) {
        this.channelCode = channelCode;
        this.eventName = eventName;
        this.eventTimeMs = System.currentTimeMillis();
    }
}
