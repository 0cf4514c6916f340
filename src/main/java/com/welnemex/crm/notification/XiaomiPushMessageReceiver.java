/*
 * Handles MiPush callbacks. Clicking a notification brings up MainActivity. When a "register"
 * command reports a zero result code, its first argument is stored as the token through
 * PushManager.setToken. Both result callbacks use the same test, so the token is saved whichever
 * callback the SDK delivers.
 */
package com.welnemex.crm.notification;

import android.content.Context;
import android.content.Intent;

import com.welnemex.crm.main.MainActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaomiPushMessageReceiver extends PushMessageReceiver {
  @Override
  public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    Intent intent = new Intent(context, MainActivity.class);
    // A receiver's context is not an activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
    // start an activity from such a context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  public void onCommandResult(Context context, MiPushCommandMessage message) {
    String command = message.getCommand();
    List<String> arguments = message.getCommandArguments();
    // When the argument list is null or too short, the value is null instead of an index error.
    String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
    String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
    if ("register".equals(command)) {
      // Only a zero result code stores the token; any other code leaves the saved token unchanged.
      if (message.getResultCode() == 0L) {
        PushManager.setToken(context, cmdArg1);
      }
    }
  }

  @Override
  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    String command = message.getCommand();
    List<String> arguments = message.getCommandArguments();
    // Same argument guard as in onCommandResult, reading only the first argument.
    String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
    if ("register".equals(command)) {
      if (message.getResultCode() == 0L) {
        PushManager.setToken(context, cmdArg1);
      }
    }
  }

}
