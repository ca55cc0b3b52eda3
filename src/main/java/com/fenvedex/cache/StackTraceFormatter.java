package com.fenvedex.cache;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats the stack traces that the exception carriers print.
 */
public final class StackTraceFormatter {

	/**
	 * Returns the stack trace of an exception as text; a carrier is printed in the JDK format.
	 */
	public static String formatStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// A carrier goes through printDefaultStackTrace, giving the JDK format rather than its own
		// printStackTrace.
		if (t instanceof UserExceptionCarrier) {
			((UserExceptionCarrier) t).printDefaultStackTrace(pw);
		} else {
			t.printStackTrace(pw);
		}
		// Flushes the writer before its text is read back.
		pw.flush();
		return sw.toString();
	}
}
