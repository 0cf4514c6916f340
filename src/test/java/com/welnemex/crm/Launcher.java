/*
 * Starts the app once under Robolectric from the launcher intent and prints the URL the WebView
 * loaded and its user agent. main runs this class through JUnitCore, so it can be launched as a
 * program, and exits with 0 only when the start succeeded.
 */
package com.welnemex.crm;

import android.webkit.WebView;

import com.welnemex.crm.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app in Robolectric, its host here, from the manifest's launcher intent, and prints
 * the app's log lines, what the WebView loaded and its user agent. Not a test: run it with
 * "mvn -q test-compile exec:exec".
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = AppStarter.start();
        WebView webView = activity.webView;
        System.out.println("loaded: " + Shadows.shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
    }
}
