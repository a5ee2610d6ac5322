/*
 * Holds the mutable state of one ad request as it moves through the core: the request with its
 * activity and container, the current AdState, the strategy snapshot, the candidate list, the
 * winner, and the rendered ad or error. placementId and adType are copied once from the first
 * request, while activity and container can later be swapped through applyRequest.
 */
package com.telrolin.core;

import android.app.Activity;
import android.view.ViewGroup;

import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.strategy.PlacementStrategy;
import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtError;

import java.util.ArrayList;
import java.util.List;

/**
 * 单次广告请求会话
 * <p>
 * 会话聚合一次请求在核心链路中的状态、策略、候选列表和胜者。
 */
public final class AdSession {

    /**
     * 内部会话 id
     */
    public final String sessionId;

    /**
     * 请求级 id
     */
    public final String requestId;

    /**
     * 业务请求原文
     */
    public WbtAdRequest request;

    /**
     * 广告位 id，构造后不变
     */
    public final String placementId;

    /**
     * 广告类型，构造后不变
     */
    public final WbtAdType adType;

    /**
     * 当前加载请求使用的 activity
     */
    public Activity activity;

    /**
     * 当前加载请求使用的 container
     */
    public ViewGroup container;

    /**
     * 当前会话状态
     */
    public volatile AdState state = AdState.CREATED;

    /**
     * 会话创建时间
     */
    public final long createTimeMs;

    /**
     * 加载完成时间
     */
    public long loadedTimeMs;

    /**
     * 策略快照
     */
    public PlacementStrategy strategy;

    /**
     * 候选广告列表
     */
    public List<AdCandidate> candidates = new ArrayList<>();

    /**
     * 胜者候选广告
     */
    public AdCandidate winner;

    /**
     * 当前会话渲染得到的广告对象
     */
    public Object renderedAd;

    /**
     * 会话错误，成功链路为空
     */
    public WbtError error;

    /**
     * The request must be non-null because its fields are read directly. The ids come from the
     * caller, such as AdSessionFactory.create.
     */
    public AdSession(String sessionId, String requestId, WbtAdRequest request) {
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.request = request;
        this.placementId = request.placementId;
        this.adType = request.adType;
        this.activity = request.activity;
        this.container = request.container;
        this.createTimeMs = System.currentTimeMillis();
    }

    /**
     * 更新业务请求与当前加载使用的引用。
     * placementId 和 adType 构造后不变，只更新 activity、container
     */
    public void applyRequest(WbtAdRequest request) {
        // A null request leaves every field unchanged, so the session keeps its previous activity
        // and container.
        if (request == null) {
            return;
        }
        this.request = request;
        this.activity = request.activity;
        this.container = request.container;
    }
}
