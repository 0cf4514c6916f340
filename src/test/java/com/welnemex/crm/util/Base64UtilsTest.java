/*
 * Round-trips mixed Chinese, ASCII and symbol text through Base64Utils. It checks the exact
 * encoded form, the decode back to the original, and that empty input encodes to an empty string.
 */
package com.welnemex.crm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64UtilsTest {

    @Test
    public void encodesAndDecodesNonAsciiText() {
        String encoded = Base64Utils.encode("客户 CRM ✓");
        assertEquals("5a6i5oi3IENSTSDinJM=", encoded);
        assertEquals("客户 CRM ✓", Base64Utils.decode(encoded));
        assertEquals("", Base64Utils.encode(""));
    }
}
