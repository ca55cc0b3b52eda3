package com.fenvedex.cache;

/**
 * Makes the objects referenced by a transient object transient too (JDO deep makeTransient).
 */
public final class MakeTransientOperation extends CascadingVisitor {

	final DatabaseContext context;

	public MakeTransientOperation(DatabaseContext context) {
		super(context.getObjectStore(), 0, false, false);
		this.context = context;
	}

	/**
	 * Makes a managed persistent object transient and goes on through its references; a dirty
	 * object is rejected, other objects are passed through.
	 */
	@Override
	protected boolean shouldCascade(Object value, EntityType type) {
		ObjectId id = context.getEntity(value);
		// Unmanaged and non-persistent objects are passed through and their references still
		// visited.
		if (id == null || !id.getStatus().isPersistent()) {
			return true;
		}
		if (id.getStatus().isDirty()) {
			throw id.newExceptionStateMismatch("make a dirty object transient");
		}
		// Returning true continues into the references of the object just made transient.
		id.removeFromContext(false);
		return true;
	}
}
