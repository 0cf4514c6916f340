/*
 * Checks the in-app upgrade. install downloads the apk from the test server into the cache,
 * reports progress through getInstallStatus, and then opens the package installer with a provider
 * URI. When the package manager says this app may not request installs, a dialog offers the
 * unknown-sources setting first.
 */
package com.welnemex.crm.upgrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.host.CrmServerProcess;
import com.welnemex.crm.main.MainActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The page starts an upgrade; the apk is downloaded and the installer opened, or the
 * unknown-sources setting is offered first.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @ClassRule
    public static final CrmServerProcess server = new CrmServerProcess();

    private MainActivity install(boolean installsAllowed) throws Exception {
        // The served apk is 300 KB of zeros. Its content is not checked, only that the download
        // completes.
        server.write("crm/app.apk", new byte[300 * 1024]);
        MainActivity activity = AppStarter.start();
        // Whether this app may request installs decides between opening the installer and showing
        // the settings dialog.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        activity.javascriptContext.install("https://service.example/crm/app.apk");
        return activity;
    }

    @Test
    public void downloadedApkOpensTheInstallerThroughTheFileProvider() throws Exception {
        MainActivity activity = install(true);
        AppStarter.idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);

        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The apk is saved as upgrade.apk in the cache and shared through the app's file provider.
        assertEquals("content://com.welnemex.crm/cache/upgrade.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is granted read access to the provider URI so it can open the file.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Progress ends at 100 percent, reported as JSON.
        assertEquals("{\"percent\":100}", activity.javascriptContext.getInstallStatus());
    }

    @Test
    public void unknownSourcesSettingIsOfferedAndReturningFromItIsHarmless() throws Exception {
        MainActivity activity = install(false);
        AppStarter.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStarter.idleUntil(() -> true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Coming back from the setting with a cancel must not throw; reaching the end of the test
        // is the check.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    }
}
