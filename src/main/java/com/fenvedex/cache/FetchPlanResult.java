package com.fenvedex.cache;

/**
 * The merged fetch instructions of a fetch plan for one type.
 */
public final class FetchPlanResult {

	final EntityType type;
	final FetchGroupRef[] groups;

	public FetchPlanResult(EntityType type, FetchGroupRef[] groups) {
		this.type = type;
		this.groups = groups;
	}

	/**
	 * Tells whether no group of the result changed since it was made.
	 */
	public boolean isValid() {
		throw new UnsupportedOperationException("unfilled");
	}
}
