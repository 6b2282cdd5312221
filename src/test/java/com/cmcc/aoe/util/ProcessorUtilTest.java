/*
 * setUp builds a Host app and syncs all apps. The tests check how parsePairs splits the gateway's
 * token list and how callbackResult reaches an app through the Messenger kept in
 * AoeService.sessionMap. tearDown clears that static map so the messenger doesn't outlive the
 * test.
 */
package com.cmcc.aoe.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.Host;
import com.cmcc.aoe.sdk.AoiCallback;
import com.synolor.gegw.aoi.protocol.StatusCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The REGRSP token pairs (J1) and the code of a post result handed to the app (J4). */
@RunWith(RobolectricTestRunner.class)
public class ProcessorUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = new Host(AoiCallback.class).app;
        AoeUtil.syncAllApps(app);
    }

    @After
    public void tearDown() {
        AoeService.sessionMap.clear();
    }

    @Test
    public void parsesTheGatewaysTokenPairs() {
        assertArrayEquals(new String[][] {{"111", "tokA"}}, ProcessorUtil.parsePairs("(111,tokA)"));
        // Each "(appId,token)" group becomes a pair, and ';' separates groups, e.g.
        // "(111,tokA);(222,tokB)" gives two pairs in that order.
        assertArrayEquals(new String[][] {{"111", "tokA"}, {"222", "tokB"}}, ProcessorUtil.parsePairs("(111,tokA);(222,tokB)"));
    }

    @Test
    public void aPostResultReachesTheBoundAppWithItsCode() throws Exception {
        final List<int[]> got = new ArrayList<int[]>();
        Bundle client = new Bundle(); // as AoiSDK registers its messenger
        client.putString("appid", Host.APP_ID);
        client.putString("packageName", app.getPackageName());
        // The key is built from the same appid and packageName bundle the app registers with; the
        // handler records each message's what and errorCode.
        AoeService.sessionMap.put(AoeUtil.buildBundleKey(client), new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(new int[] {msg.what, msg.getData().getInt("errorCode")});
            }
        }));
        // the status text that LongIpPushMessageProcessor passes for a POSTRSP 200
        ProcessorUtil.callbackResult(app, Host.APP_ID, "POSTSUCC", "data".getBytes(), StatusCode._200.toString());
        // Running the main looper delivers the message to the handler before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The result arrives with what 8 and errorCode 200, the code taken from the status text.
        assertArrayEquals(new int[] {8, 200}, got.get(0));
    }
}
