package com.fenvedex.cache;

/**
 * A step of a plan explanation; the root (step 0) keeps the text of all steps in their order.
 */
public final class Explanation {

	final Explanation root;
	final int step;
	final StringBuilder text;
	int steps;

	/**
	 * This is the root, step 0. It is the only instance with a text buffer of its own.
	 */
	Explanation() {
		root = this;
		step = 0;
		text = new StringBuilder();
	}

	Explanation(Explanation parent, String title, String... lines) {
		root = parent.root;
		// Step numbers come from the root's counter, so they run 1, 2, 3 over the whole tree in
		// creation order.
		step = ++root.steps;
		text = null;
		root.text.append("Step ").append(step).append(": ").append(title).append('\n');
		for (String line : lines)
			root.text.append("    ").append(line).append('\n');
	}

	public int getStep() {
		return step;
	}

	@Override
	public String toString() {
		return root.text.toString();
	}
}
