/*
 * Toggles the app's launcher entry between the MainActivity component and a sibling component
 * named with Red appended. It does this by flipping both components' enabled states through
 * PackageManager.
 */
package com.welnemex.crm.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.welnemex.crm.main.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconUtil {
	private static Logger log = LoggerFactory.getLogger(IconUtil.class);

	private static final String[] COMPONENT_NAMES = new String[] {
			"com.welnemex.crm.main.MainActivity",
			"com.welnemex.crm.main.MainActivityRed" };

	public static void changeIcon(Activity context) {
		log.warn("changeIcon. ");
		PackageManager pm = context.getPackageManager();
		ComponentName main = new ComponentName(context.getBaseContext(),
				MainActivity.class.getName());
		ComponentName red = new ComponentName(context.getBaseContext(),
				MainActivity.class.getName() + "Red");
		// Red counts as off when it is disabled or still at its manifest default. Any other state,
		// such as disabled by the user, changes nothing.
		if (pm.getComponentEnabledSetting(red) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| pm.getComponentEnabledSetting(red) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			// switch to the red launcher alias
			pm.setComponentEnabledSetting(red,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			// Red is enabled before main is disabled, so a launcher component stays enabled
			// between the calls; DONT_KILL_APP keeps the running process alive.
			pm.setComponentEnabledSetting(main,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		} else if (pm.getComponentEnabledSetting(red) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			// switch back to the main launcher activity
			pm.setComponentEnabledSetting(red,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			pm.setComponentEnabledSetting(main,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
	}
}
