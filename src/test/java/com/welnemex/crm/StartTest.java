/*
 * Checks what a launcher start produces in MainActivity's WebView: the URL loaded, the user-agent
 * suffix and the registered "android" bridge. It also checks how the back key and JavaScript
 * alerts are handled, and that page permission requests are granted only for the origin of the
 * saved location. WebChromeClient callbacks are called directly on the client the activity
 * installed. The test supplies a JsResult built by reflection and an anonymous PermissionRequest
 * that records its answer.
 */
package com.welnemex.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.welnemex.crm.javascript.JavascriptContext;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.util.SystemUtil;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentStartsTheAppOnTheSavedLocation() {
        MainActivity activity = AppStarter.start();
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals("https://portal.example/crm/", shadowOf(webView).getLastLoadedUrl());
        // The suffix includes the manufacturer read at run time, so the assertion holds on any
        // host.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" VendorApp(" + SystemUtil.getManufacturer() + "/1.0/xiaomi_market/1.0)"));
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof JavascriptContext);
    }

    @Test
    public void backKeySendsTheTaskBackAndAlertsShowADialog() throws Exception {
        MainActivity activity = AppStarter.start();
        // onKeyDown returns true, consuming the key, and the activity's task is moved to the back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // The alert goes straight to the chrome client, and the app shows it as a native dialog
        // carrying the same message.
        shadowOf(activity.webView).getWebChromeClient().onJsAlert(activity.webView, "https://portal.example/crm/", "已保存", jsResult());
        assertEquals("已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void pagePermissionRequestsAreGrantedOnlyForTheAppsOrigin() {
        MainActivity activity = AppStarter.start();
        activity.javascriptContext.setLocation("https://acme.service.example/crm/");

        assertEquals("granted", permissionRequest(activity, "https://acme.service.example"));
        assertEquals("denied", permissionRequest(activity, "https://other.example"));
    }

    /**
     * The WebView's JsResult, whose receiver the WebView would be.
     */
    private JsResult jsResult() throws ClassNotFoundException {
        // JsResult has no public constructor and its ResultReceiver interface is hidden. The
        // interface is therefore looked up by name and implemented by a proxy that ignores every
        // call.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object webView = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        return ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiver, webView));
    }

    private String permissionRequest(MainActivity activity, final String origin) {
        // A one-element array lets the anonymous class set the answer. It stays null if neither
        // grant nor deny is called before onPermissionRequest returns.
        final String[] answer = new String[1];
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted"; }
            public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }
}
