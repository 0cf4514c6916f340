/*
 * Robolectric shadow of WebView that keeps every evaluated script and loaded URL in one static
 * list, which tests search with evaluated. The list is shared across activities, so
 * AppStarter.controller clears it before each start. CopyOnWriteArrayList lets scripts be appended
 * while evaluated iterates.
 */
package com.welnemex.crm;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the app evaluates or loads as a URL in its WebView, where Robolectric keeps
 * only the last. Like a real WebView, it answers getHandler() with its UI thread's handler
 * (Robolectric's WebView has no provider and answers null).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Calling super keeps Robolectric's own last-script and last-URL tracking, which other
        // tests read through getLastLoadedUrl.
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        scripts.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected Handler getHandler() {
        // Returns a new Handler bound to the main looper on each call.
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Matches substrings, so callers can look for a fragment such as one JSON key inside a quoted
     * argument.
     */
    public static boolean evaluated(String part) {
        for (String script : scripts) {
            if (script.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
