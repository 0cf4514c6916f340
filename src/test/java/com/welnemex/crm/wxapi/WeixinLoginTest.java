/*
 * Plays the WeChat side of a login. loginToWx sets a state in WeixinManager, and the test sends an
 * auth response to WXEntryActivity through the SDK's message channel. The entry activity finishes
 * at once. A code whose state matches is held on MainActivity, handed to the page's
 * onWeixinLoginCode on the next resume and then cleared, while a response with another state is
 * dropped.
 */
package com.welnemex.crm.wxapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.welnemex.crm.AppStarter;
import com.welnemex.crm.RecordingWebView;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.weixin.WeixinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The page starts a WeChat login; WeChat answers WXEntryActivity, and the code reaches the
 * page on resume.
 */
@RunWith(RobolectricTestRunner.class)
public class WeixinLoginTest {

    /**
     * WeChat's answer, sent the way the SDK's channel sends a message to an app's entry activity.
     */
    private WXEntryActivity weixinAnswers(Context context, String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        MMessageActV2.send(context, args);
        // MMessageActV2.send starts the activity through the application, so the intent is fetched
        // from there and a real WXEntryActivity is created with it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
    }

    @Test
    public void matchingResponseHandsTheCodeToThePageOnResume() {
        ActivityController<? extends MainActivity> controller = AppStarter.launcher().setup();
        MainActivity activity = controller.get();
        // loginToWx runs first so that WeixinManager.loginState holds the state this answer
        // echoes.
        activity.javascriptContext.loginToWx();

        WXEntryActivity entry = weixinAnswers(activity, WeixinManager.loginState, "code-1");
        // The entry activity finishes straight after handling the answer.
        assertTrue(entry.isFinishing());

        // The code is not passed to the page when it arrives but on the next resume, together with
        // the configured app id.
        controller.pause().resume();
        assertTrue(RecordingWebView.evaluated("onWeixinLoginCode('YOUR_WEIXIN_APP_ID', 'code-1')"));
        // The code is cleared after use, so another resume does not send it again.
        assertNull(activity.weixinLoginCode);
    }

    @Test
    public void strayResponseIsDropped() {
        MainActivity activity = AppStarter.start();
        activity.javascriptContext.loginToWx();

        WXEntryActivity entry = weixinAnswers(activity, "another-state", "code-2");
        assertTrue(entry.isFinishing());
        // A state that differs from the one loginToWx set leaves no code behind, so nothing
        // reaches the page.
        assertNull(activity.weixinLoginCode);
        assertFalse(RecordingWebView.evaluated("code-2"));
    }
}
