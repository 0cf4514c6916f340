/*
 * Checks the JavaScript hooks the activity calls on the page, read back from the scripts
 * RecordingWebView records. A phone intent leads to window.onPhone, and lifecycle changes call
 * onResume and onPause. Permission answers go back to the page as JSON through
 * onRequestPermissionsResult. A notificationId extra opens that notification once, and the extras
 * are removed after use so a later resume does not replay them.
 */
package com.welnemex.crm.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.RecordingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone intent, the resume and pause hooks, the page's own permission
 * requests, and a notification opened in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageHooksTest {

    /**
     * Builds an explicit intent with the phone action aimed at this app and runs the activity
     * through setup. Create, start and resume have all happened before the checks.
     */
    private ActivityController<? extends MainActivity> phoneIntent(String phone) {
        Intent intent = new Intent("com.welnemex.crm.phone").setPackage("com.welnemex.crm").putExtra("phone", phone);
        return AppStarter.controller(intent).setup();
    }

    @Test
    public void phoneIntentCallsOnPhoneAndTheHooksFollowResumeAndPause() {
        ActivityController<? extends MainActivity> controller = phoneIntent("13800000000");
        assertTrue(RecordingWebView.evaluated("window.onPhone(\"13800000000\")"));
        assertTrue(RecordingWebView.evaluated("window.onResume()"));
        // The extra is removed once it is handled, so a later resume does not pass the number to
        // the page again.
        assertFalse(controller.get().getIntent().hasExtra("phone"));

        controller.pause();
        assertTrue(RecordingWebView.evaluated("window.onPause()"));
    }

    @Test
    public void emptyPhoneExtraCallsNothing() {
        phoneIntent("");
        // An empty number is treated like none, and no onPhone call of any kind is made.
        assertFalse(RecordingWebView.evaluated("window.onPhone("));
    }

    @Test
    public void pagePermissionRequestIsAnsweredToThePage() {
        MainActivity activity = AppStarter.start();
        // The page passes the permissions as a JSON array string and picks its own request code,
        // which the activity keeps unchanged.
        activity.javascriptContext.requestPermissions("[\"" + Manifest.permission.CAMERA + "\"]", 1001);
        AppStarter.idleUntil(() -> true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppStarter.idleUntil(() -> true);
        // The answer reaches the page as one JSON string holding the code, the names and the grant
        // results as numbers, where granted is 0.
        assertTrue(RecordingWebView.evaluated("window.onRequestPermissionsResult('{\"requestCode\":1001,\"permissions\":[\"android.permission.CAMERA\"],\"grantResults\":[0]}')"));
    }

    private static Intent notification(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notificationId", id);
    }

    @Test
    public void notificationIdOpensInThePageOnceAfterItsResume() {
        ActivityController<? extends MainActivity> controller = AppStarter.controller(notification("42")).setup();
        MainActivity activity = controller.get();
        // The id is taken off the intent at once. The notification is opened only after the script
        // the activity evaluates on resume replies, and the test replies with null.
        assertFalse(activity.getIntent().hasExtra("notificationId"));
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        AppStarter.idleUntil(() -> true);
        assertTrue(RecordingWebView.evaluated("javascript:openNotificationById('42'); "));

        RecordingWebView.scripts.clear();
        // A second intent with the same id, followed by pause and resume, runs onResume again but
        // does not open the notification a second time.
        controller.newIntent(notification("42")).pause().resume();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        AppStarter.idleUntil(() -> true);
        assertTrue(RecordingWebView.evaluated("window.onResume()"));
        assertFalse(RecordingWebView.evaluated("openNotificationById"));
    }
}
