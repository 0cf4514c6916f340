/*
 * Colours an activity window's status bar from a colour resource, resolved against the activity's
 * theme.
 */
package com.welnemex.crm.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {

    public static void setWindowStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // The window must draw the system bar backgrounds itself before setStatusBarColor has any
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes, activity.getTheme()));
    }
}
