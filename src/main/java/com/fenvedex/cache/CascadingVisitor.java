package com.fenvedex.cache;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;

public abstract class CascadingVisitor extends OVisitor {
	
	protected final ObjectStore context;
	
	protected final int mode;
	
	protected final boolean skipPending;
	
	final boolean keyRefs;

	// Gray set - pairs of [object,type] pending to be traversed using cascade.
	protected final ArrayListSet pending = new ArrayListSet(8);
	
	// Black set - traversed containers.
	protected final IdentityHashSet seen = new IdentityHashSet(11, 0.5f);
	
	protected CascadingVisitor (ObjectStore context, int mode, boolean keysOrKeyRefs, boolean skipPending) {
		this.context = context;
		this.mode = mode;
		this.skipPending = skipPending;
		this.keyRefs = keysOrKeyRefs;
	}

	@Override
	public final boolean shouldSkipPendingContent () {
		return skipPending;
	}
	
	public final void visitObject (Object value) {
		visitObjectWith (value, (EntityType) context.getTypeOf(value));
	}
	
	public final void visitObjectWith (Object value, EntityType value_type) {
		if (shouldCascade (value, value_type)) {
			cascade(value, value_type);
		}
	}

	/**
	 * Possibly overridden in derivative to decide whether to traverse the children of the value.
	 * @param value Entity instance.
	 * @param value_type Model type of the value.
	 * @return Should the children of the value be traversed.
	 */
	protected boolean shouldCascade (Object value, EntityType value_type) {
		return true;
	}
	
	protected final boolean matchesMode (EntityType value_type) {
		return value_type.getFieldSet().matchesMode(mode);
	}
	
	@Override
	public final void cascade(Object value, OType value_type) {
		visitRefsOf(value, value_type);
		// An explicit stack replaces recursion, so deep object graphs do not grow the call stack.
		// Traversal is last-in, first-out.
		while (!pending.isEmpty()) {
			OType ty = (OType) pending.removeLast();
			value = pending.removeLast();
			visitRefsOf(value, ty);
		}
	}
	
	final void visitRefsOf(Object value, OType value_type) {
		value_type.visitRefs(value, this, mode);
		// With keyRefs set, key references get a second pass using the same mode.
		if (keyRefs) {
			value_type.visitKeyRefs(value, this, mode);
		}
	}
	
	@Override
	public void visitReference (Object value) {
		OType value_type = context.getTypeOf(value);
		if (value_type.isContainer ()) {
			// seen.add is false for a container already queued, which stops cycles and visits each
			// container once. The value passed directly to cascade is not added to seen.
			if (seen.add (value)) {
				// Non-entity containers are always queued. Entities are queued only when
				// shouldCascade agrees.
				if (!value_type.isEntity() || shouldCascade (value, (EntityType) value_type)) {
					addPending (value, value_type);
				}
			}
		}
	}
	
	protected final void addPending (Object value, OType value_type) {
		pending.add(value);
		pending.add(value_type);
	}
}
