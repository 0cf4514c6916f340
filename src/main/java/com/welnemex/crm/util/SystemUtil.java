/*
 * Static helpers that read device facts from android.os.Build and the app's own PackageInfo. The
 * manufacturer checks compare Build.MANUFACTURER with a fixed name, ignoring case, so a null
 * manufacturer just gives false.
 */
package com.welnemex.crm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class SystemUtil {

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(getManufacturer());
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(getManufacturer());
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed while its code runs, so the checked
            // exception is rethrown unchecked instead of being passed on to callers.
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersionName(Context context) {
        // versionName as declared for the installed package.
        return getPackageInfo(context).versionName;
    }
}
