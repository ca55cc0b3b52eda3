package com.fenvedex.cache;

/**
 * Maps objects that are written by reference to their indexes.
 */
public interface ValueMapper {

	/**
	 * Returns the Integer index of an object, or null.
	 */
	Object lookup(Object o);
}
