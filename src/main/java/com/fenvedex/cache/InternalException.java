package com.fenvedex.cache;

/**
 * An internal error of the engine: a broken assumption.
 */
public class InternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalException() {
		super("Internal error");
	}

	public InternalException(Throwable cause) {
		// The message carries the cause's toString, so a log line shows the cause without its
		// stack.
		super("Internal error: " + cause, cause);
	}

	/**
	 * Throws an InternalException when the condition is false.
	 */
	public static void check(boolean condition) {
		if (!condition) {
			throw new InternalException();
		}
	}
}
