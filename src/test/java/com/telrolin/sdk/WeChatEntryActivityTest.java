/*
 * Checks that the WeChat entry activity finishes at once when WeChatBridge has no app id: the
 * static id is nulled, and the activity, started with a bare VIEW intent, must be finishing.
 */
package com.telrolin.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telrolin.sdk.internal.WbtWeChatEntryActivity;
import com.telrolin.sdk.internal.WeChatBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatEntryActivityTest {

    @Test
    public void finishesWithoutWeChatAppId() {
        WeChatBridge.appId = null;
        WbtWeChatEntryActivity activity = Robolectric.buildActivity(WbtWeChatEntryActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
