package com.fenvedex.cache;

/**
 * An object that can describe itself as an {@link ExplainNode} tree.
 */
public interface Exportable {

	/**
	 * ExplainNode.addAll calls this to give an item its own subtree.
	 */
	ExplainNode export();
}
