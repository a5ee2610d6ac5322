/*
 * Contract for attaching lifecycle handling to a session and detaching it by session id.
 */
package com.telrolin.core;

/**
 * 生命周期绑定
 */
public interface LifecycleBinder {

    void bind(AdSession session);

    void unbind(String sessionId);
}
