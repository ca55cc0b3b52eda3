package com.fenvedex.cache;

/**
 * Persists an entity and, by cascade, the entities it references (all of them with the
 * cascade-persist-always option).
 */
final class PersistOperation extends CascadingVisitor {

	final DatabaseContext context;

	PersistOperation(DatabaseContext context, boolean always) {
		super(context.getObjectStore(), always ? 0 : 1, false, false);
		this.context = context;
	}

	@Override
	protected boolean shouldCascade(Object value, EntityType type) {
		// Persisting happens as each value is visited, and the returned flag decides whether the
		// visit goes on into that value's references.
		return context.persistOne(value, type);
	}
}
