/*
 * Registers the app with the WeChat SDK and starts a WeChat login. It holds the shared SDK handle
 * and the state string of the latest login request in static fields, and WXEntryActivity reads
 * both. regToWx has to run before loginToWx or the entry activity, since both use api.
 */
package com.welnemex.crm.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.UUID;

public class WeixinManager {
    public static final String APP_ID = "YOUR_WEIXIN_APP_ID";

    private static final Logger log = LoggerFactory.getLogger(WeixinManager.class);

    public static IWXAPI api;

    /**
     * Volatile because it is written here and read and cleared by WXEntryActivity on another call
     * path.
     */
    public static volatile String loginState;

    public static void regToWx(Context context) {
        log.warn("regToWx. ");
        try {
            api = WXAPIFactory.createWXAPI(context, APP_ID, true);
            api.registerApp(APP_ID);
            // re-register when WeChat asks apps to refresh their registration
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    api.registerApp(APP_ID);
                }
            }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        } catch (Throwable e) {
            log.error("", e);
        }
    }

    public static void loginToWx() {
        log.warn("loginToWx. ");
        try {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // A fresh random state for each request lets the response be matched to it; a new
            // login overwrites the previous state, so only the latest request can be completed.
            String state = UUID.randomUUID().toString();
            loginState = state;
            req.state = state;
            boolean result = api.sendReq(req);
            log.warn("result: {}", result);
        } catch (Throwable e) {
            log.error("", e);
        }
    }
}
