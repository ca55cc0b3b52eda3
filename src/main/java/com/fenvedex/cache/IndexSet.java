package com.fenvedex.cache;

/**
 * The indexes of a type at run time.
 */
public final class IndexSet {

	/**
	 * The set of a type whose indexes are not initialized yet.
	 */
	public static final IndexSet EMPTY = new IndexSet(null);

	final EntityType type;

	public IndexSet(EntityType type) {
		this.type = type;
	}

	public ExplainNode explain() {
		// EMPTY has no type, so it explains as zero indexes with no child nodes.
		ExplainNode node = new ExplainNode("Indexes", type != null ? type.getIndexes().length : 0);
		if (type != null) {
			for (IndexDef def : type.getIndexes()) {
				// Each index node carries a child with its ref id.
				node.add(new ExplainNode("Index", def, new ExplainNode("Ref-Id", def.getRefId())));
			}
		}
		return node;
	}
}
