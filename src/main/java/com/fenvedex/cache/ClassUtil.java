/*
 * Picks a concrete class to instantiate for a declared collection or map type, leaving concrete
 * classes as they are.
 */
package com.fenvedex.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Class utilities.
 */
public final class ClassUtil {

	/**
	 * Maps an interface or abstract collection or map class to a concrete implementation.
	 */
	public static Class toImplClass(Class c) {
		if (!c.isInterface() && !TypeUtil.isAbstract(c)) {
			return c;
		}
		if (Map.class.isAssignableFrom(c)) {
			// A sorted map gets TreeMap; another map gets HashMap only if HashMap fits it, so
			// ConcurrentMap comes back unchanged.
			return SortedMap.class.isAssignableFrom(c) ? TreeMap.class : c.isAssignableFrom(HashMap.class) ? HashMap.class : c;
		}
		if (SortedSet.class.isAssignableFrom(c)) {
			return TreeSet.class;
		}
		if (Set.class.isAssignableFrom(c)) {
			return c.isAssignableFrom(HashSet.class) ? HashSet.class : c;
		}
		if (Queue.class.isAssignableFrom(c)) {
			return c.isAssignableFrom(LinkedList.class) ? LinkedList.class : c;
		}
		// Any other type, such as List or Collection, maps to ArrayList when ArrayList fits it,
		// else comes back as given.
		return c.isAssignableFrom(ArrayList.class) ? ArrayList.class : c;
	}
}
