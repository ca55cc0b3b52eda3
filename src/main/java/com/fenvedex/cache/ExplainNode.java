package com.fenvedex.cache;

/**
 * A diagnostic tree node: a label, a value and child nodes.
 */
public class ExplainNode {

	final Object label;
	final Object value;
	final ArrayListSet<ExplainNode> children = new ArrayListSet<>(4);

	public ExplainNode(Object label, Object value, ExplainNode... children) {
		this.label = label;
		this.value = value;
		for (ExplainNode child : children) {
			this.children.add(child);
		}
	}

	public ExplainNode add(ExplainNode child) {
		children.add(child);
		return this;
	}

	public ExplainNode add(String label, Object value) {
		return add(new ExplainNode(label, value));
	}

	/**
	 * Adds a child node named by the label holding a node for each element.
	 */
	public ExplainNode addAll(String label, Object[] items) {
		// The node's value is the item count, so a label "fields" with three items prints "fields:
		// 3".
		ExplainNode node = new ExplainNode(label, items.length);
		for (Object item : items) {
			// Exportable items add their own subtree and nodes are added as they are. Anything
			// else becomes a leaf with no label, which prints as "null: " followed by the item.
			node.add(item instanceof Exportable ? ((Exportable) item).export()
					: item instanceof ExplainNode ? (ExplainNode) item : new ExplainNode(null, item));
		}
		return add(node);
	}

	/**
	 * Returns the node as indented text.
	 */
	public String toText() {
		StringBuilder sb = new StringBuilder();
		append(sb, "");
		return sb.toString();
	}

	void append(StringBuilder sb, String indent) {
		// A String or null label prints as is, with null as "null". Any other label prints as its
		// class's simple name.
		sb.append(indent).append(label instanceof String || label == null ? label : label.getClass().getSimpleName());
		if (value != null) {
			sb.append(": ").append(value);
		}
		sb.append('\n');
		for (int i = 0; i < children.size(); i++) {
			// Each level adds two spaces of indent.
			children.get(i).append(sb, indent + "  ");
		}
	}

	@Override
	public String toString() {
		return toText();
	}
}
