package com.welnemex.crm.splash;

import android.app.Activity;

/**
 * 启动画面
 */
public class SplashActivity extends Activity {

}
