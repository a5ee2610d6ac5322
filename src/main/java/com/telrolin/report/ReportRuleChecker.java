/*
 * Rejects null events or types, and blocks REQ_UPPER, FILL, FILL_COUNT and FILTER_FILL for
 * API-sourced events; everything else passes.
 */
package com.telrolin.report;

import com.telrolin.core.strategy.SourceType;

public final class ReportRuleChecker {

    public boolean allow(ReportEvent event) {
        if (event == null || event.type == null) return false;

        if (event.sourceType == SourceType.API) {
            return event.type != ReportEventType.REQ_UPPER
                    && event.type != ReportEventType.FILL
                    && event.type != ReportEventType.FILL_COUNT
                    && event.type != ReportEventType.FILTER_FILL;
        }

        return true;
    }
}
