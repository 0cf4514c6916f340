/*
 * Takes HMS push tokens and stores them through PushManager.setToken. A token can arrive in two
 * ways: registerPush asks for one on a background thread, and HMS can call onNewToken. In both
 * cases an empty token is ignored.
 */
package com.welnemex.crm.notification;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessageService;
import com.welnemex.crm.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HuaweiPushMessageReceiver extends HmsMessageService {

  private static final Logger log = LoggerFactory.getLogger(HuaweiPushMessageReceiver.class);

  /**
   * getToken is a blocking call, so it runs on a new thread. A failure is only logged, and no
   * token is stored.
   */
  public static void registerPush(final Context context) {
    new Thread() {
      @Override
      public void run() {
        try {
          HmsInstanceId instance = HmsInstanceId.getInstance(context);
          String appId = "YOUR_HUAWEI_APP_ID";
          String token = instance.getToken(appId, "HCM");
          log.warn("get token: {}", token);

          if(!TextUtils.isEmpty(token)) {
            PushManager.setToken(context, token);
          }
        } catch (Exception e) {
          log.warn("get token failed, ", e);
        }
      }
    }.start();
  }

  @Override
  public void onNewToken(String token) {
    if (!StringUtils.isEmpty(token)) {
      PushManager.setToken(this, token);
    }
  }

}
