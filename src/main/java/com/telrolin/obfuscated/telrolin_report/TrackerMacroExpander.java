/*
 * Fills the macros of an API tracker URL with URL-encoded values of the event at hand:
 * __REQUEST_ID__, __PLACEMENT_ID__, __MATERIAL_ID__, __TS__ (event time in ms), __PRICE__ (the
 * winner's final price), and the touch points __DOWN_X__, __DOWN_Y__, __UP_X__, __UP_Y__ from the
 * event's touchDownX/Y and touchUpX/Y params. A value that is missing becomes empty text; a URL
 * without macros comes back unchanged.
 */
package com.telrolin.obfuscated.telrolin_report;

import com.telrolin.core.AdSession;
import com.telrolin.render.AdMaterial;
import com.telrolin.report.ReportEvent;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class TrackerMacroExpander {

    public static String expand(String url, AdSession session, ReportEvent event, AdMaterial material) {
        if (url.indexOf("__") < 0) {
            return url;
        }
        String requestId = event.requestId != null ? event.requestId : session.requestId;
        String placementId = event.placementId != null ? event.placementId : session.placementId;
        String price = session.winner == null ? "" : String.valueOf(session.winner.finalPrice);
        return url.replace("__REQUEST_ID__", encode(requestId))
                .replace("__PLACEMENT_ID__", encode(placementId))
                .replace("__MATERIAL_ID__", encode(material.materialId))
                .replace("__TS__", String.valueOf(event.eventTimeMs))
                .replace("__PRICE__", price)
                .replace("__DOWN_X__", encode(param(event, "touchDownX")))
                .replace("__DOWN_Y__", encode(param(event, "touchDownY")))
                .replace("__UP_X__", encode(param(event, "touchUpX")))
                .replace("__UP_Y__", encode(param(event, "touchUpY")));
    }

    private static String param(ReportEvent event, String key) {
        return event.params == null ? null : event.params.get(key);
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
