/*
 * Checks three StringUtils helpers: natural ordering of text that contains numbers, search
 * highlighting with red font tags, and the request URI taken from a URL.
 */
package com.welnemex.crm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void digitRunsBeyondIntRangeCompareNumerically() {
        // A digit run too long for an int still compares by value, so 13800138000 sorts after 2.
        assertTrue(StringUtils.compareByStringAndNumbers("a13800138000", "a2") > 0);
    }

    @Test
    public void repeatedSpacesInTheSearchAreOneSeparator() {
        assertEquals("<font color=red>客户</font> <font color=red>CRM</font>", StringUtils.highlight("客户 CRM", "客户  CRM"));
    }

    @Test
    public void urlWithoutPathHasTheRootAsRequestUri() {
        // A URL with no path yields the root "/".
        assertEquals("/", StringUtils.getRequestURI("https://portal.example"));
        assertEquals("/crm/", StringUtils.getRequestURI("https://portal.example/crm/"));
    }
}
