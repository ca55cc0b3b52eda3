package com.fenvedex.cache;

/**
 * Turns engine exceptions into the exceptions of an API (JPA or JDO).
 */
public abstract class ErrorHandler {

	/**
	 * Throws IllegalArgumentException for a null argument.
	 */
	public static void assertNotNull(Object arg) {
		if (arg == null) {
			throw new IllegalArgumentException("Argument must not be null");
		}
	}

	/**
	 * Returns the API exception that reports the given exception.
	 */
	public abstract RuntimeException wrap(RuntimeException e);
}
