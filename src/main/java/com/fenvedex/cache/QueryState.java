package com.fenvedex.cache;

/**
 * The fetch state of a query run: the references its fetch steps recorded, loaded together
 * into the persistence context when the rows are complete.
 */
public final class QueryState {

	final ArrayListSet<ObjectRef> refs = new ArrayListSet<ObjectRef>(16);

	public void addObject(Value ref) {
		// Each reference is recorded once, so an object reached by several rows is loaded once.
		refs.addIfAbsent(ref);
	}

	public void addSet(SetValueRef ref) {
		refs.addIfAbsent(ref.getRef());
	}

	/** Loads the recorded objects and forgets them. */
	void load(DatabaseContext database) {
		for (int i = 0; i < refs.size(); i++)
			database.getObject(refs.get(i));
		// Clearing lets the same state collect the references of the next batch.
		refs.clear();
	}
}
