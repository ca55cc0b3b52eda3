package com.fenvedex.cache;

/**
 * String utilities.
 */
public final class StringHelper {

	/**
	 * Returns the part after the last dot.
	 */
	public static String getShortName(String name) {
		// With no dot lastIndexOf gives -1, so the whole name is returned; "a.b.C" gives "C".
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Returns the name without white space.
	 */
	public static String normalize(String s) {
		// Inner white space goes too: "a b\tc" gives "abc".
		return s.replaceAll("\\s+", "");
	}

	public static String head(String s, int end) {
		return s.substring(0, end);
	}

	public static String tail(String s, int start) {
		return s.substring(start);
	}

	/**
	 * Returns the part after the last dot, or the same instance when there is no dot.
	 */
	public static String simpleName(String name) {
		int ix = name.lastIndexOf('.');
		return ix < 0 ? name : name.substring(ix + 1);
	}

	/**
	 * Returns the simple name of a class name, without its package and outer classes.
	 */
	public static String baseName(String name) {
		String s = simpleName(name);
		// "p.Outer$Inner" gives "Inner"; with no '$' the index -1 keeps the whole simple name.
		return s.substring(s.lastIndexOf('$') + 1);
	}

	/**
	 * Returns a string as a quoted literal.
	 */
	public static String quote(String s) {
		return '"' + s + '"';
	}
}
