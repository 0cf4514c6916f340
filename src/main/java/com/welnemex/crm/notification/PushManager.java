/*
 * Picks the push service by device maker: MiPush on Xiaomi devices, HMS on Huawei devices, and
 * none on other devices. Tokens are saved in shared preferences, and getToken reads them back from
 * there. setToken also tells the web page by calling window.onSuccess on the UI thread, but only
 * if MainActivity is up and has a WebView.
 */
package com.welnemex.crm.notification;

import android.content.Context;
import android.webkit.ValueCallback;

import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.preferences.SharedPreferencesManager;
import com.welnemex.crm.util.SystemUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushManager {

  public final static String MI_APP_ID = "YOUR_MI_APP_ID";
  public final static String MI_APP_KEY = "YOUR_MI_APP_KEY";
  public static String token;

  static final Logger log = LoggerFactory.getLogger(PushManager.class);

  public static void beforeRegisterPush(final Context context) {
  }

  /**
   * Xiaomi devices register through MiPush, Huawei devices through HMS. The token arrives later,
   * asynchronously, in XiaomiPushMessageReceiver or HuaweiPushMessageReceiver.
   */
  public static void register(final Context context) {
    if (SystemUtil.isXiaomi()) {
      MiPushClient.registerPush(context, MI_APP_ID, MI_APP_KEY);
    } else if (SystemUtil.isHuawei()) {
      HuaweiPushMessageReceiver.registerPush(context);
    }
  }

  /**
   * The token is saved first, so it is kept even when no activity is alive to be told.
   */
  public static void setToken(final Context context, String token) {
    SharedPreferencesManager.setToken(context, token);
    if (MainActivity.instance != null && MainActivity.instance.webView != null) {
      MainActivity.instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The script checks that window.onSuccess exists before calling it, so pages without
          // that function are not affected. The callback only logs the result.
          MainActivity.instance.webView.evaluateJavascript("javascript:if (window.onSuccess) {" +
              "window.onSuccess(); " +
              "}", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
              PushManager.log.warn("on resume value: {}", value);
            }
          });
        }
      });
    }
  }

  /**
   * Reads the value saved in preferences, so it survives restarts.
   */
  public static String getToken(Context context) {
    return SharedPreferencesManager.getToken(context);
  }
}
