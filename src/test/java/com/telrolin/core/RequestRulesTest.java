/*
 * Checks the local rules that run without network: WbtInitConfig.validate and InitGuard.checkInit
 * for the init config, InitGuard.checkRequest for load requests, and AdStateMachine.transit for
 * the session lifecycle. Each assertion changes one field of a valid base and expects a specific
 * WbtErrorCode, or null when the input is accepted.
 */
package com.telrolin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.FrameLayout;

import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtConsentConfig;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtInitConfig;
import com.telrolin.sdk.WbtRenderMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Local checks of the init config, load requests and the session state table. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    private static WbtInitConfig.Builder valid() {
        return new WbtInitConfig.Builder().appId("app").token("tok").consent(WbtConsentConfig.fromLegacy(true));
    }

    @Test
    public void initConfigRules() {
        assertNull(valid().build().validate());
        // " null " is trimmed, and the literal "null" counts as empty, giving APP_ID_EMPTY.
        assertEquals(WbtErrorCode.APP_ID_EMPTY, valid().appId(" null ").build().validate().code);
        assertEquals(WbtErrorCode.TOKEN_EMPTY, valid().token("").build().validate().code);
        // V2 without a base URL is refused, and so is an http base URL.
        assertEquals(WbtErrorCode.INIT_FAILED, valid().sdkV2Enabled(true).build().validate().code);
        assertEquals(WbtErrorCode.INIT_FAILED,
                valid().sdkV2Enabled(true).sdkV2BaseUrl("http://ads.example.com").build().validate().code);
        // Consent that only denies by default is refused at init.
        assertEquals(WbtErrorCode.PRIVACY_STATE_REQUIRED,
                valid().consent(WbtConsentConfig.defaultDeny()).build().validate().code);
        // checkInit(null) is the INIT_NOT_READY answer that TelroLin gives calls made before init.
        assertEquals(WbtErrorCode.INIT_NOT_READY, new InitGuard().checkInit(null).code);
    }

    @Test
    public void loadRequestRules() {
        InitGuard guard = new InitGuard();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WbtAdRequest.Builder ok = new WbtAdRequest.Builder().activity(activity).placementId("10001").adType(WbtAdType.FEED);
        assertNull(guard.checkRequest(ok.build(), false));
        assertEquals(WbtErrorCode.UNKNOWN, guard.checkRequest(null, false).code);
        // A missing ad type and a BANNER with APP_NATIVE rendering both give
        // AD_TYPE_NOT_SUPPORTED.
        assertEquals(WbtErrorCode.AD_TYPE_NOT_SUPPORTED,
                guard.checkRequest(new WbtAdRequest.Builder().activity(activity).placementId("10001").build(), false).code);
        assertEquals(WbtErrorCode.AD_TYPE_NOT_SUPPORTED, guard.checkRequest(new WbtAdRequest.Builder(ok.build())
                .adType(WbtAdType.BANNER).renderMode(WbtRenderMode.APP_NATIVE).build(), false).code);
        assertEquals(WbtErrorCode.PLACEMENT_ID_EMPTY,
                guard.checkRequest(new WbtAdRequest.Builder(ok.build()).placementId(" ").build(), false).code);
        // The non-numeric id "splash-home" is refused by the two-argument form and accepted when
        // the third argument is true.
        assertEquals(WbtErrorCode.PLACEMENT_ID_INVALID,
                guard.checkRequest(new WbtAdRequest.Builder(ok.build()).placementId("splash-home").build(), false).code);
        assertNull(guard.checkRequest(new WbtAdRequest.Builder(ok.build()).placementId("splash-home").build(), false, true));
        // After finish the same request gives ACTIVITY_INVALID, so the activity's state is checked
        // on each call.
        activity.finish();
        assertEquals(WbtErrorCode.ACTIVITY_INVALID, guard.checkRequest(ok.build(), false).code);
        Activity live = Robolectric.buildActivity(Activity.class).setup().get();
        WbtAdRequest splash = new WbtAdRequest.Builder().activity(live).placementId("10002").adType(WbtAdType.SPLASH).build();
        // With true as the second argument a container is required; the same splash request passes
        // once a FrameLayout is set.
        assertEquals(WbtErrorCode.CONTAINER_INVALID, guard.checkRequest(splash, true).code);
        assertNull(guard.checkRequest(new WbtAdRequest.Builder(splash).container(new FrameLayout(live)).build(), true));
    }

    @Test
    public void stateMachineMoves() {
        AdStateMachine machine = new AdStateMachine();
        AdSession session = new AdSessionFactory().create(new WbtAdRequest.Builder().placementId("10001").adType(WbtAdType.FEED).build());
        // The full lifecycle in order; each step must be accepted, or transit throws and the test
        // fails.
        AdState[] path = {AdState.INIT_CHECKING, AdState.STRATEGY_LOADING, AdState.STRATEGY_READY, AdState.SOURCE_LOADING,
                AdState.BIDDING, AdState.WINNER_SELECTED, AdState.RENDERING, AdState.LOADED, AdState.SHOWING,
                AdState.IMPRESSION, AdState.CLICKED, AdState.CLOSED, AdState.DESTROYED};
        for (AdState state : path) {
            machine.transit(session, state);
        }
        assertEquals(AdState.DESTROYED, session.state);
        // DESTROYED is final: moving to it again is refused.
        expectIllegal(machine, session, AdState.DESTROYED);

        AdSession skipping = new AdSessionFactory().create(new WbtAdRequest.Builder().placementId("10001").adType(WbtAdType.FEED).build());
        // A fresh session cannot jump to LOADED, but it can move to FAILED, and from FAILED it
        // cannot restart at INIT_CHECKING.
        expectIllegal(machine, skipping, AdState.LOADED);
        machine.transit(skipping, AdState.FAILED);
        expectIllegal(machine, skipping, AdState.INIT_CHECKING);
    }

    /**
     * A refused move throws WbtException with code UNKNOWN and leaves the session's state as it
     * was.
     */
    private static void expectIllegal(AdStateMachine machine, AdSession session, AdState to) {
        AdState before = session.state;
        try {
            machine.transit(session, to);
            fail("expected " + before + " -> " + to + " to be refused");
        } catch (WbtException expected) {
            assertEquals(WbtErrorCode.UNKNOWN, expected.error.code);
            assertEquals(before, session.state);
        }
    }
}
