/*
 * Normalizes and validates placement ids under a strict rule and a wider rule that applies only
 * when callers allow it. Both rules normalize first, so surrounding whitespace never causes a
 * rejection.
 */
package com.telrolin.core;

/**
 * 广告位 id 校验规则
 * <p>
 * 提供可复用的标准化与校验入口。
 */
public final class PlacementIdRule {

    /**
     * 标准化广告位 id：去除首尾空白，空串或 "null" 视为 null
     */
    public static String normalize(String placementId) {
        if (placementId == null) {
            return null;
        }
        String value = placementId.trim();
        // The comparison ignores case, so "NULL" and " Null " both become null.
        if (value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return null;
        }
        return value;
    }

    /**
     * 校验广告位 id 格式：不超过 5 位的纯数字，或 14/15 位且前 13 位为字母数字、其余为数字
     */
    public static boolean isValid(String placementId) {
        String value = normalize(placementId);
        if (value == null) {
            return false;
        }
        int length = value.length();
        // Only lengths 1 to 5, 14 and 15 get past this check; "123456", with length 6, fails here.
        if (length > 5 && length != 14 && length != 15) {
            return false;
        }
        // Short ids get no prefix, so every character must be a digit. For "abcdefghijklm12" the
        // first 13 characters may be letters and the last two must be digits.
        int prefixLength = length <= 5 ? 0 : 13;
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (index < prefixLength) {
                if (!(c >= '0' && c <= '9'
                        || c >= 'a' && c <= 'z'
                        || c >= 'A' && c <= 'Z')) {
                    return false;
                }
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * 较宽松规则：不超过 128 位，首字符为字母或数字，其余可为字母、数字或 - _ . :
     */
    public static boolean isValidSdkV2(String placementId) {
        String value = normalize(placementId);
        if (value == null || value.length() > 128) {
            return false;
        }
        // charAt(0) cannot fail because normalize never returns an empty string.
        char first = value.charAt(0);
        if (!(first >= '0' && first <= '9'
                || first >= 'a' && first <= 'z'
                || first >= 'A' && first <= 'Z')) {
            return false;
        }
        for (int index = 1; index < value.length(); index++) {
            char c = value.charAt(index);
            if (c >= '0' && c <= '9'
                    || c >= 'a' && c <= 'z'
                    || c >= 'A' && c <= 'Z'
                    || c == '-'
                    || c == '_'
                    || c == '.'
                    || c == ':') {
                continue;
            }
            return false;
        }
        return true;
    }

    public static boolean isValid(String placementId, boolean allowSdkV2) {
        // The strict rule is tried first, and the wide rule applies only when allowSdkV2 is true;
        // for example, "a-1" passes only in that case.
        return isValid(placementId) || allowSdkV2 && isValidSdkV2(placementId);
    }
}
