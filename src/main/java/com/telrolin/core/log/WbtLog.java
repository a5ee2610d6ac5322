/*
 * Static logging facade that forwards messages to an optional WbtLogger under the fixed tag
 * "TelroLin". When an AdSession is given, identifying fields from it are appended to the message.
 * The logger and debug flag are process-wide volatile state, and every call does nothing until a
 * logger is set. Each level formats through buildMessage and swallows anything the logger throws,
 * so logging never disturbs the caller.
 */
package com.telrolin.core.log;

import com.telrolin.core.AdSession;
import com.telrolin.sdk.WbtLogger;

public final class WbtLog {
    public static volatile WbtLogger logger;
    public static volatile boolean debugEnabled;

    public static void setLogger(WbtLogger value) {
        logger = value;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Returns to the initial state: no logger and debug output off.
     */
    public static void reset() {
        logger = null;
        debugEnabled = false;
    }

    public static void d(AdSession session, String message) {
        // Only debug output is gated by the flag; i, w and e go through whenever a logger is set.
        if (!debugEnabled) {
            return;
        }
        // Read once into a local so a concurrent setLogger(null) between the null check and the
        // call cannot cause a NullPointerException.
        WbtLogger current = logger;
        if (current != null) {
            try {
                current.d("TelroLin", buildMessage(session, message));
            } catch (Throwable ignored) {
            }
        }
    }

    public static void i(AdSession session, String message) {
        WbtLogger current = logger;
        if (current != null) {
            try {
                current.i("TelroLin", buildMessage(session, message));
            } catch (Throwable ignored) {
            }
        }
    }

    public static void w(AdSession session, String message) {
        WbtLogger current = logger;
        if (current != null) {
            try {
                current.w("TelroLin", buildMessage(session, message));
            } catch (Throwable ignored) {
            }
        }
    }

    public static void e(AdSession session, String message, Throwable throwable) {
        WbtLogger current = logger;
        if (current != null) {
            try {
                current.e("TelroLin", buildMessage(session, message), throwable);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void d(String message) {
        d(null, message);
    }

    public static void i(String message) {
        i(null, message);
    }

    public static void w(String message) {
        w(null, message);
    }

    public static void e(String message, Throwable throwable) {
        e(null, message, throwable);
    }

    /**
     * Produces the message followed by space-separated name=value pairs, e.g. message "loaded"
     * with requestId "r1" and a null winner gives "loaded requestId=r1". Enum fields use name(),
     * and missing parts are skipped.
     */
    public static String buildMessage(AdSession session, String message) {
        StringBuilder builder = new StringBuilder();
        if (message != null) {
            builder.append(message);
        }
        if (session != null) {
            appendField(builder, "requestId", session.requestId);
            appendField(builder, "sessionId", session.sessionId);
            appendField(builder, "placementId", session.placementId);
            appendField(builder, "adType", session.adType == null ? null : session.adType.name());
            appendField(builder, "channelCode", session.winner == null ? null : session.winner.channelCode);
            appendField(builder, "state", session.state == null ? null : session.state.name());
        }
        return builder.toString();
    }

    public static void appendField(StringBuilder builder, String name, String value) {
        if (value == null) {
            return;
        }
        String clean = value.trim();
        // Blank values and the literal text "null" in any case are dropped, so absent ids never
        // appear as requestId=null.
        if (clean.length() == 0 || "null".equalsIgnoreCase(clean)) {
            return;
        }
        // The separator is added only after existing text, so a null message leaves no leading
        // space.
        if (builder.length() > 0) {
            builder.append(" ");
        }
        builder.append(name).append("=").append(clean);
    }
}
