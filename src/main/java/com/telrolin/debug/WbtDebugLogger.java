/*
 * Implements WbtLogger by sending every level through one synchronized log method. That method
 * keeps a bounded first-in-first-out queue of Entry objects and evicts the oldest before each
 * append. snapshot copies the queue under the same lock, so callers can read it while other
 * threads keep logging, and clear empties it. The static redact helper truncates text to 4096
 * characters and masks bearer tokens and values that follow sensitive keys such as token or imei.
 */
package com.telrolin.debug;

import com.telrolin.sdk.WbtLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WbtDebugLogger implements WbtLogger {

    public static final class Entry {
        public final long timeMs;
        public final String tag;
        public final String message;
        public final String exception;

        public Entry(long timeMs, String tag, String message, String exception) {
            this.timeMs = timeMs;
            this.tag = tag;
            this.message = message;
            this.exception = exception;
        }
    }

    /**
     * Group 1 is the key, group 2 the separator with its spacing, and group 3 the value up to a
     * comma, whitespace, brace, bracket or ampersand; for example "IMEI = 123,x" becomes "imei =
     * [REDACTED],x".
     */
    public static final Pattern sensitiveKeyPattern = Pattern.compile("(?i)(token|authorization|oaid|idfa|imei|android[_-]?id)(\\s*[:=]\\s*)([^,\\s}\\]&]+)");

    public static final Pattern bearerPattern = Pattern.compile("(?i)(bearer\\s+)[a-z0-9._~+/=-]+");

    public final int capacity;

    public final ArrayDeque<Entry> entries = new ArrayDeque<>();

    public WbtDebugLogger(int capacity) {
        // Clamps the requested size into 10..2000, so 5 becomes 10 and 5000 becomes 2000.
        this.capacity = Math.max(10, Math.min(2000, capacity));
    }

    @Override
    public void d(String tag, String message) {
        log(tag, message, null);
    }

    @Override
    public void i(String tag, String message) {
        log(tag, message, null);
    }

    @Override
    public void w(String tag, String message) {
        log(tag, message, null);
    }

    @Override
    public void e(String tag, String message, Throwable throwable) {
        String exception;
        if (throwable == null) {
            exception = null;
        } else {
            // Only the simple class name of the throwable is passed on, not its message or stack
            // trace.
            exception = throwable.getClass().getSimpleName();
        }
        log(tag, message, exception);
    }

    public synchronized List<Entry> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized void log(String tag, String message, String exception) {
        // Drop the oldest entries once the capacity is reached
        while (entries.size() >= capacity) {
            entries.removeFirst();
        }
        entries.addLast(new Entry(System.currentTimeMillis(), redact(tag), redact(message), redact(exception)));
    }

    public static String redact(String input) {
        if (input == null) {
            return null;
        }
        // Matching runs on at most the first 4096 characters, so longer input comes back
        // truncated.
        String value = input.length() > 4096 ? input.substring(0, 4096) : input;
        // Bearer tokens are masked first; $1 keeps the "Bearer " prefix and its original case.
        value = bearerPattern.matcher(value).replaceAll("$1[REDACTED]");
        Matcher matcher = sensitiveKeyPattern.matcher(value);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps any $ or backslash in the key and separator literal; the key
            // is lowercased with a fixed locale.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1).toLowerCase(Locale.US) + matcher.group(2) + "[REDACTED]"));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

}
