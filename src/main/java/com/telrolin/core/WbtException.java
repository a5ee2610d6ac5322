/*
 * Wraps a WbtError in an unchecked exception, so core failures can be thrown and later read back
 * through getError.
 */
package com.telrolin.core;

import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;

/**
 * 核心层统一异常
 */
public final class WbtException extends RuntimeException {

    public final WbtError error;

    public WbtException(WbtErrorCode code, String message) {
        super(message);
        this.error = new WbtError(code, message);
    }

    public WbtException(WbtError error) {
        // A null error gives a null message, a null cause and a null getError result.
        super(error == null ? null : error.message, error == null ? null : error.cause);
        this.error = error;
    }

    public WbtError getError() {
        return error;
    }
}
