package com.fenvedex.cache;

/**
 * Binds the steps of a plan to the context of its runs while the plan is prepared.
 */
public final class VariableResolver {

	/**
	 * The context that the prepared plan's steps bind to, fixed at construction.
	 */
	final QueryContext context;

	VariableResolver(QueryContext context) {
		this.context = context;
	}
}
