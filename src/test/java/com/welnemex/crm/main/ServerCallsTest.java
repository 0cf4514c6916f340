/*
 * Checks two posts to the CRM test server, read back from the calls it records. Granting location
 * permission posts that choice, with the stored token, domain and session, to the host under the
 * user's domain. logToServer posts a page message with the token to the service host.
 */
package com.welnemex.crm.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.host.CrmServerProcess;
import com.welnemex.crm.notification.PushManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The permission post to the user's server, and MainActivity's log post.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    @ClassRule
    public static final CrmServerProcess server = new CrmServerProcess();

    /**
     * The push token and user are set first, because both posts carry the token, domain and
     * sessionId read from storage.
     */
    private MainActivity signedIn() {
        MainActivity activity = AppStarter.start();
        PushManager.setToken(activity, "token-1");
        activity.javascriptContext.setUserInfo("{\"domain\":\"acme\",\"id\":\"42\",\"sessionId\":\"s-1\"}");
        return activity;
    }

    @Test
    public void locationPermissionChoiceIsPostedToTheUsersServer() {
        MainActivity activity = signedIn();
        activity.javascriptContext.getLocation();
        AppStarter.idleUntil(() -> true);
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Location requests two permissions, and both are granted. The grant is posted as the
        // location permission, and form encoding turns its non-ASCII value into percent escapes.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_LOCATION, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Waits until the server has seen this exact form; the trailing newline makes the match
        // end at the last field.
        AppStarter.idleUntil(() -> server.calls().contains("acme.service.example /crm/app.action action=savePermission&token=token-1&domain=acme&sessionId=s-1&name=location&value=%E5%90%AF%E7%94%A8\n"));
    }

    @Test
    public void pageMessageIsLoggedToTheServer() {
        signedIn().javascriptContext.logToServer("页面出错");

        // The message post goes to the bare service host, not to the user's subdomain, and the
        // message text is form-encoded.
        AppStarter.idleUntil(() -> server.calls().contains("service.example /crm/app.action action=log&token=token-1&message=%E9%A1%B5%E9%9D%A2%E5%87%BA%E9%94%99\n"));
    }
}
