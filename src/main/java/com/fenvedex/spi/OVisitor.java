package com.fenvedex.spi;

/**
 * The callback driven by {@link OType#visitRefs}.
 */
public abstract class OVisitor {

	/**
	 * Tells the type whether to skip content that is not loaded yet.
	 */
	public abstract boolean shouldSkipPendingContent();

	/**
	 * Visits a value together with its type.
	 */
	public abstract void cascade(Object value, OType type);

	/**
	 * Called once for each value referenced by a visited object.
	 */
	public abstract void visitReference(Object value);
}
