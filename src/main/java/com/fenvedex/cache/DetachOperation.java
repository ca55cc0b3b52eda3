package com.fenvedex.cache;

/**
 * Detaches entities: in place (JPA detach), or as detached copies by the fetch plan (JDO).
 */
public final class DetachOperation extends CascadingVisitor {

	final DatabaseContext context;

	public DetachOperation(DatabaseContext context) {
		super(context.getObjectStore(), 16, false, false);
		this.context = context;
	}

	/**
	 * Removes an entity and, by cascade, the entities it references from the context; their
	 * changes that are not flushed are not written.
	 */
	public void execute(Object entity) {
		visitObjectWith(entity, context.entityTypeOf(entity.getClass()));
	}

	@Override
	protected boolean shouldCascade(Object value, EntityType type) {
		ObjectId id = context.entries.get(value);
		if (id == null) {
			return false;
		}
		context.unregister(id, null);
		return true;
	}

	/**
	 * Returns a detached copy of an object.
	 */
	public Object s(Object entity) {
		throw new UnsupportedOperationException("unfilled");
	}

	/**
	 * Returns detached copies of objects.
	 */
	public Object[] r(Object[] entities) {
		throw new UnsupportedOperationException("unfilled");
	}
}
