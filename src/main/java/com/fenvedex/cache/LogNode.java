/*
 * Builds an XML-like text entry. Attributes are collected as key="value" pairs, and children are
 * rendered recursively between an opening and a closing tag.
 */
package com.fenvedex.cache;

/**
 * A structured log entry: a name with attributes and child entries.
 */
public final class LogNode {

	final String name;
	final StringBuilder attributes = new StringBuilder();
	final ArrayListSet<LogNode> children = new ArrayListSet<>(2);

	public LogNode(String name) {
		this.name = name;
	}

	public LogNode add(String key, Object value) {
		// For example, add("name", "id") appends name="id" with a leading space; the value is
		// written through its toString.
		attributes.append(' ').append(key).append("=\"").append(value).append('"');
		return this;
	}

	public LogNode add(LogNode child) {
		children.add(child);
		return this;
	}

	public LogNode addChild(String childName) {
		LogNode child = new LogNode(childName);
		children.add(child);
		// This returns the child rather than this node, so chained add calls fill in the child's
		// attributes.
		return child;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name).append(attributes);
		if (children.isEmpty()) {
			// A node without children is self-closing, for example <field name="a" />.
			return sb.append(" />").toString();
		}
		sb.append('>');
		for (int i = 0; i < children.size(); i++) {
			sb.append(children.get(i));
		}
		return sb.append("</").append(name).append('>').toString();
	}
}
