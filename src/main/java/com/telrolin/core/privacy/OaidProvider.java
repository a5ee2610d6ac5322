/*
 * Callback contract that supplies an OAID string for a given Context.
 */
package com.telrolin.core.privacy;

import android.content.Context;

public interface OaidProvider {
    String getOaid(Context context);
}
