/*
 * Holds the WeChat app id that TelroLin.init takes from WbtInitConfig.wechatAppId, and builds the
 * WeChat open SDK api that WbtWeChatEntryActivity hands its intents to.
 */
package com.telrolin.sdk.internal;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.telrolin.sdk.WbtInitConfig;

public final class WeChatBridge {
    public static volatile String appId;

    /**
     * Blank text and the literal "null" give null.
     */
    public static String normalizeAppId(String value) {
        return WbtInitConfig.trimToNull(value);
    }

    public static IWXAPI createApi(Context context, String wechatAppId) {
        return WXAPIFactory.createWXAPI(context, wechatAppId);
    }
}
