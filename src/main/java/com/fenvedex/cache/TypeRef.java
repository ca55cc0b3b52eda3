package com.fenvedex.cache;

/**
 * A reference to a class by name, resolved when the class can be loaded.
 */
public final class TypeRef {

	final String className;
	/**
	 * This is null when the class is not loaded, while className still names it.
	 */
	final Class javaClass;

	public TypeRef(String className, Class javaClass) {
		this.className = className;
		this.javaClass = javaClass;
	}

	/**
	 * Returns the class, or null when it is not loaded.
	 */
	public Class getJavaClass() {
		return javaClass;
	}

	public String getClassName() {
		return className;
	}
}
