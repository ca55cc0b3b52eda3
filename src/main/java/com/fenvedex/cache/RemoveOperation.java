package com.fenvedex.cache;

/**
 * Removes an entity and, by cascade, the entities it references.
 */
public final class RemoveOperation extends CascadingVisitor {

	final DatabaseContext context;

	public RemoveOperation(DatabaseContext context) {
		super(context.getObjectStore(), 4, false, false);
		this.context = context;
	}

	/**
	 * Removes a managed entity; a new entity is ignored (its cascade still runs) and a detached
	 * one is rejected.
	 */
	public void execute(Object entity) {
		EntityType type = context.entityTypeOf(entity.getClass());
		// Only an unmanaged entity is checked. A type keyed by oid has no key to look up, so it is
		// never rejected here.
		if (context.entries.get(entity) == null) {
			Value key = type.getFieldSet().getKey().usesOid() ? null : type.getFieldSet().keyOf(entity);
			if (key != null && context.existsInStore(type, key)) {
				throw Messages.DETACHED_ENTITY.create(type.getName()).withObject(entity);
			}
		}
		visitObjectWith(entity, type);
	}

	@Override
	protected boolean shouldCascade(Object value, EntityType type) {
		ObjectId id = context.entries.get(value);
		// An unmanaged value is still followed; a managed one is followed only when deleteOne
		// answers true.
		return id == null || context.deleteOne(id);
	}
}
