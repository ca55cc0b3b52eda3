package com.fenvedex.cache;

/**
 * A variable slot: holds the current row's value of a query variable, with the map key and list
 * index it was reached by (for KEY and INDEX).
 */
public final class Register extends QueryUnit {

	final String name;
	final QueryContext context;
	Object value;
	Object key;
	Integer index;
	/** The variable ranges over the elements of a collection. */
	boolean throughSet;
	/** The collection reference of the current value was recorded for fetching. */
	boolean fetched;

	Register(String name, Class type, QueryContext context) {
		super(VAR, name);
		this.name = name;
		this.type = type;
		this.context = context;
		this.text = name;
	}

	void bind(Object value, Object key, Integer index) {
		this.value = value;
		this.key = key;
		this.index = index;
	}

	/**
	 * Answers the bound value directly, so no evaluation or NO_VALUE handling happens here.
	 */
	@Override
	Object eval() {
		return value;
	}

	/** Returns a reference to the entity held, or null if it holds no managed entity. */
	public Value getValue() {
		if (value == null)
			return null;
		ObjectId id = context.database.findEntity(value);
		if (id == null)
			return null;
		ObjectRef ref = new ObjectRef(id.getTypeId(), id.getPrimaryKey());
		// Through a collection, the reference is wrapped, so QueryState.addSet records the inner
		// ObjectRef.
		return throughSet ? new SetValueRef(ref) : ref;
	}

	public void markFetched() {
		fetched = true;
	}

	public void markUnfetched() {
		fetched = false;
	}

	@Override
	public void close() {
		// Only the fetch mark resets; value, key and index stay until the next bind.
		fetched = false;
	}
}
