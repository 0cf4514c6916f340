/*
 * Stand-in for the Xiaomi push SDK's MiPushMessage (the SDK is not served): a pushed message,
 * carried to the app's PushMessageReceiver in a broadcast.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Empty, unlike the SDK's message, which carries content, title, description and extras.
 */
public class MiPushMessage implements Serializable {
}
