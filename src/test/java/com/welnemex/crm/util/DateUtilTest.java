/*
 * DateUtil.parse accepts a slash date with unpadded month and day and keeps the seconds, giving
 * the same instant as the dash form.
 */
package com.welnemex.crm.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void slashDateTimeKeepsItsSeconds() throws Exception {
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 10:20:30"), DateUtil.parse("2024/1/2 10:20:30"));
    }
}
