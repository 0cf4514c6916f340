package com.welnemex.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.welnemex.crm.javascript.JavascriptContext;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentStartsTheAppOnTheSavedLocation() {
        MainActivity activity = AppStarter.start();
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals("https://portal.example/crm/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" VendorApp(" + SystemUtil.getManufacturer() + "/1.0/xiaomi_market/1.0)"));
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof JavascriptContext);
    }
}
