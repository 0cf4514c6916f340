/*
 * Checks push setup for each device maker. The manufacturer chooses between Xiaomi and Huawei
 * registration, and either one stores a token through PushManager that the page reads with
 * getToken. A Huawei token refresh replaces the stored token. A broadcast of a received message
 * starts MainActivity from the application context.
 */
package com.welnemex.crm.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.RecordingWebView;
import com.welnemex.crm.main.MainActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Push registration on Xiaomi and Huawei devices, and a clicked notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void xiaomiDeviceRegistersAndThePageIsTold() {
        // The maker is set before start, so registration takes the Xiaomi path.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity activity = AppStarter.start();

        // Registration completes later, so the test waits for a stored token before comparing.
        AppStarter.idleUntil(() -> PushManager.getToken(activity) != null);
        assertEquals(PushManager.getToken(activity), activity.javascriptContext.getToken());
        // The page is also told that registration succeeded.
        AppStarter.idleUntil(() -> RecordingWebView.evaluated("window.onSuccess()"));
    }

    @Test
    public void huaweiDeviceGetsItsTokenAndLaterNewOnes() {
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity activity = AppStarter.start();

        AppStarter.idleUntil(() -> PushManager.getToken(activity) != null);
        // A refreshed token given to the Huawei service overwrites the stored one, and the page
        // sees the new value at once.
        Robolectric.buildService(HuaweiPushMessageReceiver.class).create().get().onNewToken("new-token");
        assertEquals("new-token", activity.javascriptContext.getToken());
    }

    @Test
    public void clickedNotificationOpensMainActivity() {
        MainActivity activity = AppStarter.start();
        Intent clicked = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(activity.getPackageName());
        // An empty MiPushMessage is enough for the receiver to open the app.
        clicked.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage());
        activity.getApplicationContext().sendBroadcast(clicked);
        AppStarter.idleUntil(() -> true);

        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The intent is started from the application rather than from an activity, so it carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
