/*
 * Filters the rows of a child plan by a condition. The iterator advances its input until the
 * condition accepts a row, and closing the iterator closes both the input and the condition.
 * Prepare runs on this step first and then on its child.
 */
package com.fenvedex.cache;

/**
 * Plan step that keeps the rows of its child for which a condition is true.
 */
final class FilterPlan extends PlanOperator {

	final QueryUnit condition;

	FilterPlan(PlanNode child, QueryUnit condition) {
		super(child);
		this.condition = condition;
		// Raises the cost set by the parent constructor by 10%, for example from 100 to 110.
		cost *= 1.1;
	}

	@Override
	public void prepare(VariableResolver resolver, MemberBits useContainerInverse) {
		super.prepare(resolver, useContainerInverse);
		child.prepare(resolver, useContainerInverse);
	}

	@Override
	public QueryIterator createIterator(boolean forUpdate) {
		final QueryIterator input = child.createIterator(forUpdate);
		return new QueryIterator() {
			public void open() {
				input.open();
			}

			public boolean advance() {
				// Skips rows until the condition holds, and returns false once the input runs out.
				while (input.advance())
					if (condition.isTrue())
						return true;
				return false;
			}

			public void close() {
				input.close();
				condition.close();
			}
		};
	}

	@Override
	public Explanation explain(Explanation parent) {
		Explanation input = super.explain(parent);
		return describeStep(parent, input, "Filter the results of step " + input.getStep(), "retaining only results that satisfy:",
				"  " + condition);
	}

	@Override
	public LogNode toLogNode(boolean showOptimizations) {
		LogNode log = new LogNode("filterPlan");
		addAttributes(log);
		log.add("condition", condition);
		// The child's log is included only when optimizations are shown.
		if (showOptimizations)
			log.add(child.toLogNode(true));
		return log;
	}

	@Override
	public String toString() {
		return "filter(" + child + "," + condition + ")";
	}
}
