/*
 * Calls MobileKeyApi.fetchMobileKey over a shadowed mobile network whose APN each test sets. It
 * checks the requests SignInStandIn received and the key AoiPushSetting stored under the IMSI. One
 * test drives MobileKeyCallback directly with a sign-in answer.
 */
package com.cmcc.aoe.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cmcc.aoe.data.AoiPushSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.SignInStandIn;

/** J14: the sign-in request goes to the stand-in and the mobile key it answers is stored. */
@RunWith(RobolectricTestRunner.class)
public class MobileKeyTest {

    private static final String IMSI = "460001234567890";

    private final SignInStandIn signIn = new SignInStandIn();
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(MobileKeyApi.class, "instance", null); // it keeps the first test's context
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setSimOperator("46000");
        signIn.start();
    }

    @After
    public void tearDown() {
        signIn.stop();
    }

    /**
     * Makes a connected TYPE_MOBILE network active, with the APN name as its extra info, which
     * decides whether a request is sent.
     */
    private void connect(String apn) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(apn);
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void fetchesAndStoresTheMobileKey() throws Exception {
        connect("cmnet");
        // The fetch returns before the key is stored.
        MobileKeyApi.getInstance(ctx).fetchMobileKey();
        // Polls up to 200 times 50 ms (10 s) and stops as soon as the key is non-empty.
        for (int i = 0; i < 200 && AoiPushSetting.getMobileKey(ctx, IMSI).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(SignInStandIn.numberFor(IMSI), AoiPushSetting.getMobileKey(ctx, IMSI));
        // Exactly one request is sent, and it carries the IMSI as the imsi parameter.
        assertEquals(1, signIn.requests().size());
        assertTrue(signIn.requests().get(0).contains("imsi=" + IMSI));
    }

    @Test
    public void theAnswerIsStoredUnderTheImsiAfterACollection() throws Exception {
        // new String(IMSI) is a separate String equal to IMSI; after System.gc() the answer must
        // still be stored so that the IMSI constant finds it.
        MobileKeyCallback callback = new MobileKeyCallback(MobileKeyApi.getInstance(ctx), ctx, new String(IMSI));
        System.gc();
        // An answer with resultcode "000" stores its mobilenumber as the key.
        callback.onSuccess("{\"resultcode\":\"000\",\"mobilenumber\":\"13800000000\"}");
        assertEquals("13800000000", AoiPushSetting.getMobileKey(ctx, IMSI));
    }

    @Test
    public void anotherApnSendsNoRequest() throws Exception {
        connect("3gnet");
        MobileKeyApi.getInstance(ctx).fetchMobileKey();
        Thread.sleep(1000);
        assertTrue(signIn.requests().isEmpty());
        assertEquals("", AoiPushSetting.getMobileKey(ctx, IMSI));
    }
}
