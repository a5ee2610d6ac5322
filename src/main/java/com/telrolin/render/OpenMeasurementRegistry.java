/*
 * Holds at most one Open Measurement adapter in a process-wide atomic slot and gates every use of
 * it on a parseable OMID version. install activates a candidate with the application context and
 * publishes it only once activation, availability and the version check all pass. isAvailable and
 * version re-check the live adapter on each call, so an adapter that later reports unavailable or
 * a bad version reads as absent without being removed. Any Throwable from adapter code is
 * swallowed and turned into false or null.
 */
package com.telrolin.render;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Registry for the installed Open Measurement adapter. */
public final class OpenMeasurementRegistry {

    /**
     * Shared by all callers; a later successful install replaces whatever adapter is current.
     */
    public static final AtomicReference<OpenMeasurementAdapter> adapter = new AtomicReference<>();

    public static boolean install(Context context, OpenMeasurementAdapter candidate) {
        if (context == null || candidate == null) {
            return false;
        }
        try {
            Context appContext = context.getApplicationContext();
            // Falls back to the given context when getApplicationContext returns null.
            Context activationContext = appContext == null ? context : appContext;
            boolean activated = candidate.activate(activationContext);
            // A false return leaves the previous adapter in place, even though activate has
            // already run on the candidate.
            if (!activated || !candidate.isAvailable() || parseOmidVersion(candidate.omidVersion()) == null) {
                return false;
            }
            adapter.set(candidate);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isAvailable() {
        OpenMeasurementAdapter candidate = adapter.get();
        try {
            return candidate != null
                    && candidate.isAvailable()
                    && parseOmidVersion(candidate.omidVersion()) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String version() {
        OpenMeasurementAdapter candidate = adapter.get();
        String version = null;
        try {
            version = candidate == null ? null : candidate.omidVersion();
        } catch (Throwable ignored) {
        }
        try {
            // The raw string is returned, not a normalized one: " 1.4-beta" comes back with its
            // space and suffix as long as it parses.
            return parseOmidVersion(version) == null ? null : version;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static int[] parseOmidVersion(String rawVersion) {
        if (rawVersion == null) {
            return null;
        }
        // Needs major and minor digit runs, optionally followed by any suffix that starts with a
        // non-digit. "1.4.2" and "1.4-rc" both give {1, 4}, while "1" or "v1.4" give null.
        Matcher matcher = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\D.*)?$")
                .matcher(rawVersion.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            return new int[]{
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2))
            };
        } catch (NumberFormatException ignored) {
            // Digit runs too long for an int, such as "99999999999.1", land here and yield null
            // instead of throwing.
            return null;
        }
    }

    public static void uninstall(OpenMeasurementAdapter candidate) {
        if (candidate != null) {
            // Clears only if the given instance is still the installed one, so a stale uninstall
            // cannot remove a newer adapter.
            adapter.compareAndSet(candidate, null);
        }
    }
}
