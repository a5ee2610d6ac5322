/*
 * Describes an SDK failure with a code, optional context strings and a cause, and sorts codes into
 * retryable, configuration and no-fill groups. The constructor normalizes the context strings so
 * that blank or "null" values become null, which lets toString leave those fields out.
 */
package com.telrolin.sdk;

public final class WbtError {
    public final WbtErrorCode code;

    public final String message;

    public final String requestId;

    public final String placementId;

    public final String channelCode;

    public final Throwable cause;

    public WbtError(WbtErrorCode code, String message) {
        this(code, message, null, null, null, null);
    }

    public WbtError(WbtErrorCode code,
                    String message,
                    String requestId,
                    String placementId,
                    String channelCode,
                    Throwable cause) {
        // A null code becomes UNKNOWN, so the switch statements below never switch on null, which
        // would throw.
        this.code = code != null ? code : WbtErrorCode.UNKNOWN;
        this.message = normalizeDiagnosticField(message);
        this.requestId = normalizeDiagnosticField(requestId);
        this.placementId = normalizeDiagnosticField(placementId);
        this.channelCode = normalizeDiagnosticField(channelCode);
        this.cause = cause;
    }

    /**
     * The three groups do not overlap, and several codes belong to none of them, such as
     * PRIVACY_STATE_REQUIRED, STRATEGY_PARSE_FAILED, RENDER_FAILED and UNKNOWN.
     */
    public boolean isRetryable() {
        switch (code) {
            case STRATEGY_REQUEST_FAILED:
            case STRATEGY_TIMEOUT:
            case SOURCE_TIMEOUT:
            case SOURCE_LOAD_FAILED:
            case AUCTION_TIMEOUT:
            case IMAGE_LOAD_FAILED:
            case VIDEO_LOAD_FAILED:
            case AD_EXPIRED:
            case REPORT_FAILED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Lists setup and input problems. PRIVACY_STATE_REQUIRED and PRIVACY_CONSENT_WITHDRAWN are not
     * included, so they return false here.
     */
    public boolean isConfigurationError() {
        switch (code) {
            case INIT_NOT_READY:
            case INIT_FAILED:
            case INIT_WRONG_THREAD:
            case INIT_WRONG_PROCESS:
            case PRIVACY_NOT_AGREED:
            case APP_ID_EMPTY:
            case TOKEN_EMPTY:
            case ACTIVITY_INVALID:
            case CONTAINER_INVALID:
            case PLACEMENT_ID_EMPTY:
            case PLACEMENT_ID_INVALID:
            case ADAPTER_NOT_FOUND:
            case AD_TYPE_NOT_SUPPORTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * These codes mean the request ran but nothing was available to show, as opposed to a failure.
     */
    public boolean isNoFill() {
        switch (code) {
            case STRATEGY_EMPTY:
            case SOURCE_NO_FILL:
            case AUCTION_NO_CANDIDATE:
            case MATERIAL_EMPTY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Absent fields are left out. For example, a source timeout with a placement and an
     * IOException cause renders as WbtError{code=SOURCE_TIMEOUT, placementId='p1',
     * cause=IOException: timed out}.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WbtError{code=").append(code);
        appendField(builder, "message", message);
        appendField(builder, "requestId", requestId);
        appendField(builder, "placementId", placementId);
        appendField(builder, "channelCode", channelCode);
        if (cause != null) {
            builder.append(", cause=");
            // Anonymous classes have an empty simple name, so "Throwable" is used in its place.
            String causeName;
            try {
                causeName = cause.getClass().getSimpleName();
                if (causeName.length() == 0) {
                    causeName = "Throwable";
                }
            } catch (Throwable ignored) {
                causeName = "Throwable";
            }
            builder.append(causeName);
            String causeMessage = null;
            try {
                causeMessage = cause.getMessage();
            } catch (Throwable ignored) {
                // Keep toString robust even if a malformed Throwable throws.
            }
            if (causeMessage != null && causeMessage.length() > 0) {
                builder.append(": ").append(causeMessage);
            }
        }
        return builder.append('}').toString();
    }

    /**
     * A null or empty value adds nothing, which keeps the output free of empty placeholders.
     */
    public static void appendField(StringBuilder builder, String name, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        builder.append(", ").append(name).append("='").append(value).append('\'');
    }

    /**
     * For example, "  NULL " becomes null and " abc " becomes "abc", so a literal "null" string
     * from a caller never appears as a value.
     */
    public static String normalizeDiagnosticField(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }
}
