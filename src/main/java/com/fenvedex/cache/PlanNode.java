package com.fenvedex.cache;

/**
 * A step of a query plan: it makes the iterators of its rows.
 */
public abstract class PlanNode {

	/** The estimated cost of the step. */
	public double cost;
	/** The context of the runs, set by prepare. */
	protected QueryContext context;

	/**
	 * An override must call this, since the context used by the iterators is set here.
	 */
	public void prepare(VariableResolver resolver, MemberBits useContainerInverse) {
		context = resolver.context;
	}

	public abstract QueryIterator createIterator(boolean forUpdate);

	public abstract LogNode toLogNode(boolean showOptimizations);

	/** Adds the explanation of this step (after those of its inputs) and returns it. */
	public abstract Explanation explain(Explanation parent);

	/** Adds a step, made from the step of the input, to the explanation. */
	public Explanation describeStep(Explanation parent, Explanation input, String title, String... lines) {
		// The base ignores input and adds the new step under parent.
		return new Explanation(parent, title, lines);
	}
}
