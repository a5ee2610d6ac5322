/*
 * Reads a text value from the app's manifest meta-data: the first of the given keys whose value,
 * as text and trimmed, is neither blank nor "null". Numeric values arrive as Integer or Float and
 * are read as their text. A null bundle or no match gives null.
 */
package com.telrolin.obfuscated.telrolin_sdk;

import android.os.Bundle;

import com.telrolin.sdk.WbtInitConfig;

public final class MetaDataReader {

    public static String readString(Bundle meta, String[] keys) {
        if (meta == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = meta.get(key);
            String text = value == null ? null : WbtInitConfig.trimToNull(String.valueOf(value));
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
