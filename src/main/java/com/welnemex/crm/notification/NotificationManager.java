/*
 * Reports whether the app may post notifications, and returns false if the check throws.
 */
package com.welnemex.crm.notification;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManager {

  private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);

  public static boolean isNotificationEnabled(Context context) {
    try {
      return NotificationManagerCompat.from(context.getApplicationContext()).areNotificationsEnabled();
    } catch (Throwable e) {
      log.error("", e);
    }
    return false;
  }

}
