/*
 * Reports an event for a session; shutdown defaults to nothing.
 */
package com.telrolin.report;

import com.telrolin.core.AdSession;

public interface ReportEngine {
    boolean report(AdSession session, ReportEvent event);

    default void shutdown() { }
}
