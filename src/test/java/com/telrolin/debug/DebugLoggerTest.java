/*
 * Checks that WbtDebugTools creates a WbtDebugLogger only when the app is debuggable. It also
 * checks that the logger, once installed through WbtLog.setLogger, records entries in order with a
 * fixed tag, a timestamp, redacted token values and exception class names, and that it keeps a
 * bounded number of entries. WbtLog.reset after each test removes the installed logger so it
 * cannot reach other tests.
 */
package com.telrolin.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.telrolin.core.log.WbtLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {

    @After
    public void reset() {
        WbtLog.reset();
    }

    @Test
    public void debuggableAppKeepsRedactedEntriesInOrder() {
        Application app = RuntimeEnvironment.getApplication();
        // With FLAG_DEBUGGABLE cleared, createLogger must return null.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertNull(WbtDebugTools.createLogger(app));

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        WbtDebugLogger logger = WbtDebugTools.createLogger(app, 10);
        WbtLog.setLogger(logger);
        WbtLog.i("first token=abc123");
        WbtLog.e("failed", new IllegalStateException("x"));
        List<WbtDebugLogger.Entry> entries = logger.snapshot();
        assertEquals(2, entries.size());
        assertEquals("TelroLin", entries.get(0).tag);
        assertEquals("first token=[REDACTED]", entries.get(0).message);
        assertTrue(entries.get(0).timeMs > 0);
        assertEquals("IllegalStateException", entries.get(1).exception);

        for (int i = 0; i < 10; i++) {
            WbtLog.w("line " + i);
        }
        entries = logger.snapshot();
        assertEquals(10, entries.size());
        assertEquals("line 0", entries.get(0).message);
        assertEquals("line 9", entries.get(9).message);
    }
}
