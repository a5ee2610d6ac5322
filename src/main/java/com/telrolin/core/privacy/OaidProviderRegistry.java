/*
 * The deprecated registration methods report false and resolve returns null; normalize screens a
 * raw OAID string before use.
 */
package com.telrolin.core.privacy;

import android.content.Context;

import java.util.Locale;

public final class OaidProviderRegistry {
    @Deprecated
    public static boolean install(OaidProvider provider) {
        return false;
    }

    @Deprecated
    public static boolean isInstalled() {
        return false;
    }

    @Deprecated
    public static boolean isInstalled(OaidProvider provider) {
        return false;
    }

    @Deprecated
    public static void uninstall(OaidProvider provider) {
    }

    @Deprecated
    public static String resolve(Context context) {
        return null;
    }

    /**
     * Trims the value and rejects blank input, input over 256 characters, or "null". It returns
     * the trimmed original with its dashes and case intact. Separators are stripped only for the
     * check that rejects all-zero ids, so "0000-0000" yields null while " Ab-12 " yields "Ab-12".
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String clean = value.trim();
        if (clean.length() == 0 || clean.length() > 256 || "null".equalsIgnoreCase(clean)) {
            return null;
        }
        String lower = clean.toLowerCase(Locale.US)
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "");
        if (lower.length() == 0 || lower.matches("0+")) {
            return null;
        }
        return clean;
    }
}
