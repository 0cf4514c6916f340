/*
 * Receives broadcasts and logs each one at warn level, with its context, intent, action and
 * extras.
 */
package com.welnemex.crm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Receiver extends BroadcastReceiver {

    Logger log = LoggerFactory.getLogger(Receiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // getExtras returns null when the intent carries no extras, and the log line then prints
        // null.
        Bundle extras = intent.getExtras();

        log.warn("onReceive. context: {}, intent: {}, action: {}, extras: {}", context, intent, intent.getAction(), extras);

        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {

        }

    }

}
