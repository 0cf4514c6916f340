/*
 * Stand-in for Huawei HMS's HmsInstanceId (HMS is not served): getToken returns a push token
 * derived from the app id, the scope and the package.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Never throws ApiException, unlike HMS's getToken; equal inputs always give an equal token.
     */
    public String getToken(String appId, String scope) {
        String seed = appId + "/" + scope + "/" + context.getPackageName();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
