package com.fenvedex.cache;

import java.lang.reflect.Constructor;

/**
 * Finds the constructors that instances are created with.
 */
public final class ConstructorHelper {

	/**
	 * The signatures tried in order: the no-arg constructor only.
	 */
	public static final Class[][] SIGNATURES = { new Class[0] };

	/**
	 * Returns a one-parameter constructor whose parameter accepts null, or null.
	 */
	public static Constructor findConstructor(Class c) {
		for (Constructor ctor : c.getDeclaredConstructors()) {
			// Returns the first match found, whatever its access; getDeclaredConstructors gives no
			// particular order.
			if (ctor.getParameterTypes().length == 1 && !ctor.getParameterTypes()[0].isPrimitive()) {
				return ctor;
			}
		}
		return null;
	}
}
