/*
 * Checks how the activity loads and guards the page. A location set from the page is stored and
 * loaded by home, and its host becomes the activity's host. When a page request fails, the web
 * view client falls back to the bundled error asset, whose script calls home to retry. tel: links
 * go to the dialer while ordinary links load in the web view.
 */
package com.welnemex.crm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.preferences.SharedPreferencesManager;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server location, the error page and tel: links.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void pageSetsTheServerLocationAndHomeLoadsIt() {
        MainActivity activity = AppStarter.start();
        activity.javascriptContext.setLocation("https://acme.service.example/crm/");
        activity.javascriptContext.home();
        AppStarter.idleUntil(() -> true);

        assertEquals("https://acme.service.example/crm/", shadowOf(activity.webView).getLastLoadedUrl());
        // getHost follows the stored location, so it changes with setLocation.
        assertEquals("acme.service.example", activity.getHost());
    }

    @Test
    public void oldHostIsRewrittenToThePortal() {
        MainActivity activity = AppStarter.start();
        SharedPreferencesManager.setLocation(activity, "https://oldhost.example/crm/");

        // setLocation rewrites a location on the old host to the portal before storing it, so the
        // stored value differs from what was passed in.
        assertEquals("https://portal.example/crm/", SharedPreferencesManager.getLocation(activity));
    }

    @Test
    public void failedGetShowsTheErrorPageWhoseRetryGoesHome() throws Exception {
        MainActivity activity = AppStarter.start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A failed request for an uploaded image leaves the last loaded URL at the home page, so a
        // broken resource does not replace the page.
        client.onReceivedError(activity.webView, AppStarter.request("GET", "https://portal.example/crm/upload/a.jpg"), null);
        assertEquals("https://portal.example/crm/", shadowOf(activity.webView).getLastLoadedUrl());

        // A failed request for a page does switch to the bundled error asset.
        client.onReceivedError(activity.webView, AppStarter.request("GET", "https://portal.example/crm/index.html"), null);
        assertEquals("file:///android_asset/error.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(IOUtils.toString(activity.getAssets().open("error.html"), "UTF-8").contains("android.home()"));
    }

    @Test
    public void telLinkOpensTheDialer() {
        MainActivity activity = AppStarter.start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // Returning true means the client consumed the tel: link and started a VIEW intent for the
        // dialer instead of loading the link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, AppStarter.request("GET", "tel:10086")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        // An ordinary page link returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, AppStarter.request("GET", "https://portal.example/crm/a.html")));
    }
}
