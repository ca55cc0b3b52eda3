package com.fenvedex.cache;

import java.io.PrintWriter;

/**
 * A JPA or JDO exception that carries a {@link UserException}.
 */
public interface UserExceptionCarrier {

	/**
	 * This is the wrapped exception, which keeps its Messages constant.
	 */
	UserException getUserException();

	/**
	 * Prints the stack trace in the JDK format, bypassing the carrier's own printing.
	 */
	void printDefaultStackTrace(PrintWriter w);
}
