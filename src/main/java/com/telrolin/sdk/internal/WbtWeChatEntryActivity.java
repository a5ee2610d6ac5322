/*
 * Activity that takes callbacks from the WeChat open SDK and then closes itself. On launch and on
 * each new intent it finds a WeChat app id. It takes WeChatBridge.appId first, and the
 * com.telrolin.WECHAT_APP_ID manifest meta-data if that gives nothing. It builds an IWXAPI through
 * WeChatBridge.createApi and passes it the intent, with this activity as the event handler. Each
 * step catches Throwable, so a failure ends in finish() rather than a crash.
 */
package com.telrolin.sdk.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.telrolin.obfuscated.telrolin_sdk.MetaDataReader;

public final class WbtWeChatEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Stays false unless handleIntent returns true. With no intent, no usable app id, no api,
        // or any exception, the check at the end closes the activity at once.
        boolean handled = false;
        if (intent != null) {
            String manifestWeChatId = null;
            try {
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    ApplicationInfo ai = pm.getApplicationInfo(
                            getPackageName(),
                            PackageManager.GET_META_DATA);
                    Bundle meta = ai == null ? null : ai.metaData;
                    // The manifest is read even when WeChatBridge.appId is set. Any exception
                    // here, such as PackageManager.NameNotFoundException, leaves manifestWeChatId
                    // null, so only the configured id can be used.
                    manifestWeChatId = MetaDataReader.readString(meta, new String[]{"com.telrolin.WECHAT_APP_ID"});
                }
            } catch (Throwable ignored) {}
            // The configured app id wins; the manifest meta-data is the fallback.
            String wechatId = WeChatBridge.normalizeAppId(WeChatBridge.appId);
            if (wechatId == null) {
                wechatId = WeChatBridge.normalizeAppId(manifestWeChatId);
            }
            if (wechatId != null) {
                IWXAPI api = null;
                try {
                    api = WeChatBridge.createApi(getApplicationContext(), wechatId);
                } catch (Throwable ignored) {}
                if (api != null) {
                    try {
                        // Passing this activity as the handler routes the SDK's onReq and onResp
                        // callbacks to the methods below.
                        handled = api.handleIntent(intent, this);
                    } catch (Throwable ignored) {}
                }
            }
        }
        // When the intent was handled, the activity stays open until a callback finishes it.
        if (!handled) {
            finish();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls return this newer intent instead
        // of the launch intent.
        setIntent(intent);
        boolean handled = false;
        if (intent != null) {
            String manifestWeChatId = null;
            try {
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    ApplicationInfo ai = pm.getApplicationInfo(
                            getPackageName(),
                            PackageManager.GET_META_DATA);
                    Bundle meta = ai == null ? null : ai.metaData;
                    manifestWeChatId = MetaDataReader.readString(meta, new String[]{"com.telrolin.WECHAT_APP_ID"});
                }
            } catch (Throwable ignored) {}
            // The configured app id wins; the manifest meta-data is the fallback.
            String wechatId = WeChatBridge.normalizeAppId(WeChatBridge.appId);
            if (wechatId == null) {
                wechatId = WeChatBridge.normalizeAppId(manifestWeChatId);
            }
            if (wechatId != null) {
                IWXAPI api = null;
                try {
                    api = WeChatBridge.createApi(getApplicationContext(), wechatId);
                } catch (Throwable ignored) {}
                if (api != null) {
                    try {
                        handled = api.handleIntent(intent, this);
                    } catch (Throwable ignored) {}
                }
            }
        }
        if (!handled) {
            finish();
        }
    }

    @Override
    public final void onReq(BaseReq req) {
        // The request is not inspected; any callback simply closes the activity.
        finish();
    }

    @Override
    public final void onResp(BaseResp resp) {
        // The response's contents are ignored here as well; receiving it only ends the activity.
        finish();
    }
}
