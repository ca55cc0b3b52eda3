/*
 * Builds the class-not-found exception, with its cause and the class name.
 */
package com.fenvedex.cache;

/**
 * Creates common errors.
 */
public final class ErrorFactory {

	public static RuntimeException classNotFound(String className, Throwable cause) {
		return Messages.CLASS_NOT_FOUND.create(cause, className);
	}
}
