package com.fenvedex.cache;

/**
 * A plan step over the rows of one child step.
 */
public abstract class PlanOperator extends PlanNode {

	protected final PlanNode child;

	public PlanOperator(PlanNode child) {
		this.child = child;
		// The operator's cost starts as its child's estimate.
		this.cost = child.cost;
	}

	/** Explains the child and returns its step, the input of this one. */
	public Explanation explain(Explanation parent) {
		return child.explain(parent);
	}

	public void addAttributes(LogNode log) {
		log.add("cost", cost);
	}
}
