/*
 * Lists the material render modes an ad can be presented with.
 */
package com.telrolin.sdk;

/**
 * 素材渲染模式。
 */
public enum WbtRenderMode {
    /** 自动模式 */
    AUTO,
    SMART,
    /** SDK模板模式 */
    SDK_TEMPLATE,
    DIRECT_VIDEO,
    APP_NATIVE,
    VAST
}
