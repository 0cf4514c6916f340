package com.welnemex.crm;

import android.content.Intent;

import com.welnemex.crm.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does: the manifest's launcher intent, resolved by the package
 * manager, starts MainActivity (Robolectric has created the Application from the manifest).
 */
public class AppStarter {

    public static MainActivity start() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends MainActivity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
            return Robolectric.buildActivity(activity, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
