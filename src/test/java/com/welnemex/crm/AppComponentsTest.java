/*
 * Checks three pieces of app wiring under Robolectric, each after a full launcher start through
 * AppStarter. The bridge's changeIcon must toggle between the MainActivity and MainActivityRed
 * launcher components, and isNotificationEnabled must follow the NotificationManager shadow. The
 * manifest must register exactly one Receiver for boot completion. Results are read back from the
 * package manager and the shadows, not from app fields.
 */
package com.welnemex.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.receiver.Receiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher icon, the notifications question and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AppComponentsTest {

    @Test
    public void pageSwitchesTheLauncherIconAndBack() {
        MainActivity activity = AppStarter.start();
        PackageManager pm = activity.getPackageManager();
        ComponentName main = new ComponentName(activity, "com.welnemex.crm.main.MainActivity");
        ComponentName red = new ComponentName(activity, "com.welnemex.crm.main.MainActivityRed");

        // The first call enables the red component and disables the main one. The second call
        // restores both, so the switch is a toggle.
        activity.javascriptContext.changeIcon();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(red));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));

        activity.javascriptContext.changeIcon();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(red));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
    }

    @Test
    public void pageAsksWhetherNotificationsAreEnabled() {
        MainActivity activity = AppStarter.start();
        // Robolectric reports notifications as enabled by default, so this first assertion needs
        // no setup.
        assertTrue(activity.javascriptContext.isNotificationEnabled());

        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(activity.javascriptContext.isNotificationEnabled());
    }

    @Test
    public void bootReceiverIsRegistered() {
        AppStarter.start();
        // Receivers are resolved from the manifest. The count of 1 also fails if a second receiver
        // listens for the same action.
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof Receiver);
    }
}
