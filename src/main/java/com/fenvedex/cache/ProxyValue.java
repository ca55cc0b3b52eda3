package com.fenvedex.cache;

/**
 * A lazy placeholder that stands in for an object of a class.
 */
public interface ProxyValue {

	/**
	 * Returns the class the placeholder stands for, not the class of the placeholder itself.
	 */
	Class getProxiedClass();
}
