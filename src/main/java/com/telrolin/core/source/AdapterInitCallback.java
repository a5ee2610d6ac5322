/*
 * Reports whether an adapter initialized successfully or failed with a WbtError.
 */
package com.telrolin.core.source;

import com.telrolin.sdk.WbtError;

public interface AdapterInitCallback {
    void onSuccess();

    void onError(WbtError error);
}
