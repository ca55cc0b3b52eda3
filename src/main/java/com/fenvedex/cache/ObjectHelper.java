package com.fenvedex.cache;

import java.util.Arrays;

/**
 * Object utilities.
 */
public final class ObjectHelper {

	/**
	 * Null-safe equality that compares arrays by content.
	 */
	public static boolean equal(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		// Only Object arrays compare by content. Primitive arrays such as int[] fall through to
		// equals, which compares identity.
		if (a instanceof Object[] && b instanceof Object[]) {
			// Nested arrays are compared by content too.
			return Arrays.deepEquals((Object[]) a, (Object[]) b);
		}
		return a.equals(b);
	}

	public static boolean arraysEqual(Object[] a, Object[] b) {
		return Arrays.deepEquals(a, b);
	}

	/**
	 * Returns the index of an element (compared by equals), or -1.
	 */
	public static int indexOf(Object[] array, Object o) {
		for (int i = 0; i < array.length; i++) {
			if (equal(array[i], o)) {
				return i;
			}
		}
		return -1;
	}
}
