/*
 * Stand-in for the Xiaomi push SDK's MiPushClient (the SDK and its push service are not served):
 * registerPush answers as the service does, with a broadcast of the "register" result (code 0 and
 * a regId derived from the app id and the package) to the app's PushMessageReceiver.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    /**
     * appKey is ignored and the result code is always 0, so registration never fails here.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        String regId = UUID.nameUUIDFromBytes((appId + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).toString();
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, new MiPushCommandMessage(COMMAND_REGISTER, 0L, Collections.singletonList(regId)));
        context.sendBroadcast(intent);
    }
}
