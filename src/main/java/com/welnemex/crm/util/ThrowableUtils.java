/*
 * Turns a throwable into text: either the message of its innermost cause or its whole stack trace
 * as a UTF-8 string.
 */
package com.welnemex.crm.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrowableUtils {
	private static Logger log = LoggerFactory.getLogger(ThrowableUtils.class);

	/**
	 * 取得异常的根原因,代表那里可能出了问题
	 * 
	 * @param t
	 * @return
	 */
	public static Throwable getRootCause(Throwable t) {
		// A cause equal to its own throwable ends the walk; a null t throws NullPointerException.
		while (t.getCause() != null && t != t.getCause()) {
			t = t.getCause();
		}
		return t;
	}

	public static String getRootReason(Throwable t) {
		t = getRootCause(t);
		if (!StringUtils.isEmpty(t.getLocalizedMessage())) {
			return t.getLocalizedMessage();
		}
		// With no message, toString still gives the class name.
		return t.toString();
	}

	public static String stackTraceToString(Throwable throwable) {
		if (throwable == null) {
			return null;
		}
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Auto-flush empties the writer into os on each println.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
			throwable.printStackTrace(writer);
			return os.toString("UTF-8");
		} catch (UnsupportedEncodingException tt) {
			throw new IllegalStateException(tt);
		}
	}
}
