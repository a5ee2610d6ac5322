/*
 * Creates a WbtDebugLogger only when the host app's ApplicationInfo has FLAG_DEBUGGABLE set and
 * returns null otherwise, so callers must handle a null logger in non-debuggable builds.
 */
package com.telrolin.debug;

import android.content.Context;

public final class WbtDebugTools {

    public static final int DEFAULT_LOG_CAPACITY = 300;

    public static WbtDebugLogger createLogger(Context context) {
        return createLogger(context, DEFAULT_LOG_CAPACITY);
    }

    public static WbtDebugLogger createLogger(Context context, int capacity) {
        if (!isDebuggable(context)) {
            return null;
        }
        return new WbtDebugLogger(capacity);
    }

    public static boolean isDebuggable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            android.content.pm.ApplicationInfo info = context.getApplicationInfo();
            // A null context, null info, or any exception from the lookup counts as not
            // debuggable.
            return info != null && (info.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
