package com.fenvedex.cache;

/**
 * Makes the objects referenced by a transient object transient too (JDO deep makeTransient).
 */
public final class ETR extends CascadingVisitor {

	final DatabaseContext context;

	public ETR(DatabaseContext context) {
		super(context.getObjectStore(), 0, false, false);
		this.context = context;
	}
}
