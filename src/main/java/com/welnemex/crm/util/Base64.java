/*
 * Thin wrappers over java.util.Base64's standard encoder and decoder that convert between byte
 * arrays and Base64 text.
 */
package com.welnemex.crm.util;

public class Base64 {

    public static String byteArrayToBase64(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64ToByteArray(String base64) {
        return java.util.Base64.getDecoder().decode(base64);
    }
}
