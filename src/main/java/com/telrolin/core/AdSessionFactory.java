/*
 * Builds each session with a fresh UUID as its session id and a request id made of epoch
 * milliseconds, a dash and that UUID.
 */
package com.telrolin.core;

import com.telrolin.sdk.WbtAdRequest;

import java.util.UUID;

/**
 * 会话工厂
 * <p>
 * 每次创建都会生成新的会话 id 与请求 id。
 */
public final class AdSessionFactory {

    public AdSession create(WbtAdRequest request) {
        String sessionId = UUID.randomUUID().toString();
        String requestId = System.currentTimeMillis() + "-" + sessionId;
        return new AdSession(sessionId, requestId, request);
    }
}
