/*
 * Activity the WeChat SDK opens to deliver results. onCreate passes its intent to the SDK, which
 * calls onReq or onResp. For an auth response the returned state must match the one WeixinManager
 * stored; only then is the login code put on MainActivity for the app to pick up. Responses of
 * other types are only logged.
 */
package com.welnemex.crm.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.weixin.WeixinManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    Logger log = LoggerFactory.getLogger(WXEntryActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeixinManager.api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        log.warn("on req: {}", baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        log.warn("on resp: {}", baseResp);
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            String expectedState = WeixinManager.loginState;
            // The stored state is cleared before the comparison, so each state is used at most
            // once, even when it does not match.
            WeixinManager.loginState = null;
            if (expectedState == null || !expectedState.equals(authResp.state)) {
                log.warn("login response state does not match the request");
                finish();
                return;
            }
            String weixinLoginCode = authResp.code;
            log.warn("code: {}", weixinLoginCode);
            // The code is handed over through a field on the MainActivity instance.
            MainActivity.instance.weixinLoginCode = weixinLoginCode;
            finish();
        }
    }
}
