/*
 * Exercises the offline cache end to end against a separate HTTP server process that serves files
 * written into its folder and records the calls it receives. Each test serves a version file and a
 * zip, starts the app, enables the cache through the bridge, then waits with idleUntil for the
 * background download. The first test checks the status, request interception, the reload after a
 * server version change and removal. The other two check that a zip under ten megabytes is not
 * used and that a truncated zip leaves nothing unpacked.
 */
package com.welnemex.crm.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.file.FileManager;
import com.welnemex.crm.host.CrmServerProcess;
import com.welnemex.crm.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline cache, downloaded from the CRM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * One server process serves every test in the class. Its folder persists between tests, so
     * each test overwrites cache.txt and cache.zip before starting the app.
     */
    @ClassRule
    public static final CrmServerProcess server = new CrmServerProcess();

    /**
     * A cache zip with index.html and, to reach the given size, a file of random bytes.
     */
    private static byte[] cacheZip(int size) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>cached</html>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("js/filler.bin"));
            // Seeding Random with 1 gives repeatable bytes that barely compress, so the zip ends
            // up slightly larger than size. A size of 10*1024*1024+1 therefore gives a zip just
            // over ten megabytes.
            byte[] filler = new byte[size];
            new Random(1).nextBytes(filler);
            zip.write(filler);
        }
        return bytes.toByteArray();
    }

    private MainActivity serveAndEnable(byte[] zip) throws Exception {
        server.write("crm/cache.txt", "v1\n".getBytes("UTF-8"));
        server.write("crm/cache.zip", zip);
        MainActivity activity = AppStarter.start();
        activity.javascriptContext.setCacheEnabled(true);
        return activity;
    }

    @Test
    public void cacheIsDownloadedUnpackedServedReloadedAndRemoved() throws Exception {
        MainActivity activity = serveAndEnable(cacheZip(10 * 1024 * 1024 + 1));
        AppStarter.idleUntil(() -> CacheManager.isCacheReady(activity) && !CacheManager.downloading);
        // Compared as an exact string, so the key order and every value matter. At the end of a
        // download, percent is 100 and message is the version read from cache.txt.
        assertEquals("{\"downloading\":false,\"version\":\"v1\",\"ready\":true,\"percent\":100,\"message\":\"v1\"}", activity.javascriptContext.getCacheStatus());
        // The server receives the app's success log after the cache is ready, so it needs its own
        // wait.
        AppStarter.idleUntil(() -> server.calls().contains("logs.example /crm/app.action action=log&message=cache+updated+successfully"));

        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(activity.webView, AppStarter.request("GET", "https://service.example/crm/index.html"));
        assertEquals("text/html", response.getMimeType());
        assertEquals("<html>cached</html>", IOUtils.toString(response.getData(), "UTF-8"));
        // Only GET requests are answered from the cache; a POST returns null and goes to the
        // network.
        assertNull(client.shouldInterceptRequest(activity.webView, AppStarter.request("POST", "https://service.example/crm/index.html")));
        // A path whose encoded dot segments would resolve above the cache folder returns null.
        assertNull(client.shouldInterceptRequest(activity.webView, AppStarter.request("GET", "https://service.example/%2e%2e/%2e%2e/cache.txt")));

        // Setting the location between 1.0 and 1.1 means the version change reloads that saved
        // location, which the test waits for as the last loaded URL.
        activity.javascriptContext.setServerVersion("1.0");
        activity.javascriptContext.setLocation("https://service.example/crm/");
        activity.javascriptContext.setServerVersion("1.1");
        AppStarter.idleUntil(() -> "https://service.example/crm/".equals(shadowOf(activity.webView).getLastLoadedUrl()));

        activity.javascriptContext.setCacheEnabled(false);
        // Disabling the cache deletes the unpacked folder at once, and requests are no longer
        // intercepted.
        assertFalse(new File(FileManager.getDirMrcrm(activity), "cache").exists());
        assertNull(client.shouldInterceptRequest(activity.webView, AppStarter.request("GET", "https://service.example/crm/index.html")));
    }

    @Test
    public void zipUnderTenMegabytesIsLeftAside() throws Exception {
        // A 1024-byte filler keeps the zip far below ten megabytes.
        byte[] zip = cacheZip(1024);
        MainActivity activity = serveAndEnable(zip);
        File temp = new File(FileManager.getDirMrcrm(activity), "cache-temp.zip");
        // Waits until the whole zip has reached cache-temp.zip and the download has finished, so
        // the checks below see the final state.
        AppStarter.idleUntil(() -> temp.length() == zip.length && !CacheManager.downloading);

        assertFalse(CacheManager.isCacheReady(activity));
        // The undersized download is never promoted to cache.zip.
        assertFalse(new File(FileManager.getDirMrcrm(activity), "cache.zip").exists());
        assertTrue(activity.javascriptContext.getCacheStatus().contains("\"ready\":false"));
    }

    @Test
    public void brokenZipIsReportedAndLeavesNothingUnpacked() throws Exception {
        // A 12 MB zip cut to its first 11 MB is still over ten megabytes, but the filler entry
        // ends early. Unpacking therefore fails, and the app logs the failure to the server.
        byte[] zip = cacheZip(12 * 1024 * 1024);
        MainActivity activity = serveAndEnable(Arrays.copyOf(zip, 11 * 1024 * 1024));
        AppStarter.idleUntil(() -> server.calls().contains("action=log&message=cache+update+failed"));

        assertFalse(new File(FileManager.getDirMrcrm(activity), "cache").exists());
        assertTrue(activity.javascriptContext.getCacheStatus().contains("\"ready\":false"));
    }
}
