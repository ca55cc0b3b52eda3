package com.fenvedex.cache;

/**
 * The merged fetch instructions of a fetch plan for one type.
 */
public final class FetchPlanResult {

	final EntityType type;
	final FetchGroupRef[] groups;
	/** The clock of the group sets when the result was made. */
	final long time = FetchGroupSet.clock.get();

	public FetchPlanResult(EntityType type, FetchGroupRef[] groups) {
		this.type = type;
		this.groups = groups;
	}

	/**
	 * Tells whether no group of the result changed since it was made.
	 */
	public boolean isValid() {
		for (FetchGroupRef g : groups) {
			// Strictly greater: a change stamped before this result read the clock is not counted.
			if (g.changeTime > time) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells whether a field is in a group of the plan.
	 */
	public boolean includes(FieldMapping m) {
		for (FetchGroupRef g : groups) {
			if (g.members.contains(m.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the largest recursion depth that a group of the plan sets for a field, 0 when none
	 * sets one, -1 for no limit.
	 */
	public int getRecursionDepth(FieldMapping m) {
		int depth = 0;
		for (FetchGroupRef g : groups) {
			Integer d = g.depths.get(m.getName());
			if (d != null && g.members.contains(m.getName())) {
				// Any negative depth makes the result -1; otherwise the maximum is taken. Depths 2
				// and 3 give 3, while 2 and -1 give -1. Depths of non-members are ignored.
				depth = d < 0 || depth < 0 ? -1 : Math.max(depth, d);
			}
		}
		return depth;
	}
}
