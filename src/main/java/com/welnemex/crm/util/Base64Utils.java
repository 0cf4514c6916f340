/*
 * Converts strings to and from Base64 text through the Base64 class, using UTF-8 for the string
 * bytes. Input that StringUtils.isEmpty rejects is returned as is.
 */
package com.welnemex.crm.util;

import java.nio.charset.StandardCharsets;

public class Base64Utils {

    public static String encode(String str) {

        if (StringUtils.isEmpty(str)) {
            return str;
        }

        return Base64.byteArrayToBase64(str.getBytes(StandardCharsets.UTF_8));

    }

    public static String decode(String str) {

        if (StringUtils.isEmpty(str)) {
            return str;
        }

        return new String(Base64.base64ToByteArray(str), StandardCharsets.UTF_8);

    }

}
