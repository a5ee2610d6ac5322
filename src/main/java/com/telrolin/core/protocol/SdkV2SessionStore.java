/*
 * Keeps one process-wide session in a volatile static, replaced by save and emptied by clear.
 */
package com.telrolin.core.protocol;

public final class SdkV2SessionStore {
    public static volatile SdkV2Session session;

    public static void save(SdkV2Session value) {
        session = value;
    }

    public static SdkV2Session current() {
        return session;
    }

    public static void clear() {
        session = null;
    }
}
