package com.telrolin.core;

import android.app.Activity;
import android.view.ViewGroup;

import com.telrolin.sdk.WbtAdCallback;
import com.telrolin.sdk.WbtAdPreloadCallback;
import com.telrolin.sdk.WbtAdType;

/**
 * 广告编排器
 */
public interface AdOrchestrator {

    /**
     * 加载广告
     */
    void load(AdSession session, WbtAdCallback callback);

    /**
     * 加载并展示
     */
    void loadAndShow(AdSession session, WbtAdCallback callback);

    /**
     * 预加载广告
     */
    void preload(AdSession session, WbtAdPreloadCallback callback);

    /**
     * 判断预加载缓存是否可用
     */
    boolean isPreloaded(String placementId, WbtAdType adType);

    /**
     * 取消预加载
     */
    void cancelPreload(String placementId, WbtAdType adType);

    /**
     * 清理预加载缓存
     */
    void clearPreloaded(String placementId, WbtAdType adType);

    /**
     * 展示广告
     */
    void show(AdSession session);

    /**
     * 在小窗口中展示开屏广告
     */
    boolean showSplashMiniWindow(AdSession session, Activity activity, ViewGroup container);

    /**
     * 释放会话相关资源
     */
    void destroy(AdSession session);

    /**
     * 按 placementId 与广告类型释放资源
     */
    void destroy(String placementId, WbtAdType adType);
}
