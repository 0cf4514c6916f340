/*
 * Test helper shared by the Robolectric tests for launching the app and driving it. start resolves
 * the manifest's launcher intent, builds the resolved activity class and brings it up through the
 * full lifecycle. controller first clears static state that otherwise carries over between tests
 * in one sandbox. idleUntil polls the main looper for conditions that depend on background
 * threads, and request builds requests to hand straight to the WebView client.
 */
package com.welnemex.crm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebResourceRequest;

import com.welnemex.crm.main.MainActivity;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does: the manifest's launcher intent, resolved by the package
 * manager, starts MainActivity (Robolectric has created the Application from the manifest).
 */
public class AppStarter {

    public static MainActivity start() {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // fully started.
        return launcher().setup().get();
    }

    public static ActivityController<? extends MainActivity> launcher() {
        Context context = RuntimeEnvironment.getApplication();
        return controller(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * The activity that the package manager resolves the intent to, not yet created.
     */
    public static ActivityController<? extends MainActivity> controller(Intent intent) {
        // FileProvider's roots and the recorded scripts are static, and the sandbox outlives a test
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        RecordingWebView.scripts.clear();
        Context context = RuntimeEnvironment.getApplication();
        // The resolved class must be MainActivity or one of its subclasses; otherwise asSubclass
        // throws ClassCastException.
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            return Robolectric.buildActivity(Class.forName(name).asSubclass(MainActivity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 10000 ms from the call. The condition is checked after each idle, so a
        // condition that already holds returns after one idle and no sleep, which idleUntil(() ->
        // true) relies on.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Pauses 50 ms between rounds so background threads such as downloads can
                // progress. The next round idles the looper again, so the work they posted runs.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A request as the WebView hands it to its client.
     */
    public static WebResourceRequest request(final String method, final String url) {
        // Always a main-frame request with no gesture, no redirect and no headers; only the method
        // and URL vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
