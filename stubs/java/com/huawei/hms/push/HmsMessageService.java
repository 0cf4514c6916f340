/*
 * Stand-in for Huawei HMS's HmsMessageService (HMS is not served): the Service that the push
 * service hands a new token to, through onNewToken.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
