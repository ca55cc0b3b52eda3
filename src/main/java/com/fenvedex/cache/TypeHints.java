package com.fenvedex.cache;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * The key, value and comparator hints carried by a collection or map value.
 */
public final class TypeHints {

	final Class keyClass;
	final Class valueClass;
	final Comparator comparator;

	TypeHints(Class keyClass, Class valueClass, Comparator comparator) {
		this.keyClass = keyClass;
		this.valueClass = valueClass;
		this.comparator = comparator;
	}

	/**
	 * Returns the class that a value stands for: a class stands for itself, a proxy for its
	 * proxied class.
	 */
	public static Class classOf(Object value) {
		// A null value throws NullPointerException.
		return value instanceof Class ? (Class) value
				: value instanceof ProxyValue ? ((ProxyValue) value).getProxiedClass() : value.getClass();
	}

	/**
	 * Returns the hints of a value, or null: a sorted collection or map gives its comparator.
	 */
	public static TypeHints getHints(Object value) {
		// Only a sorted set or map with an explicit comparator gives hints. Natural ordering, a
		// null comparator, and any other value all give null, and the key and value classes are
		// always null here.
		Comparator c = value instanceof SortedSet ? ((SortedSet) value).comparator()
				: value instanceof SortedMap ? ((SortedMap) value).comparator() : null;
		return c != null ? new TypeHints(null, null, c) : null;
	}

	public Class getKeyClass() {
		return keyClass;
	}

	public Class getValueClass() {
		return valueClass;
	}

	public Comparator getComparator() {
		return comparator;
	}
}
