package com.fenvedex.cache;

import com.fenvedex.spi.OType;

import java.util.IdentityHashMap;

/**
 * Merges the state of a detached or new entity into the context: the state is copied onto the
 * managed object of its key (loaded when needed, or a new persisted one), references with merge
 * cascade are merged too, others point at the managed objects of their keys.
 */
public final class MergeOperation extends CascadingVisitor {

	final DatabaseContext context;
	/** The managed objects that merged objects gave. */
	final IdentityHashMap<Object, Object> merged = new IdentityHashMap<>();

	public MergeOperation(DatabaseContext context) {
		// Mode 2 is the merge bit of the cascade mask that copyFields tests against each mapping's
		// cascade.
		super(context.getObjectStore(), 2, false, false);
		this.context = context;
	}

	/**
	 * Returns the managed entity that holds the merged state.
	 */
	public Object merge(Object entity) {
		Object done = merged.get(entity);
		if (done != null) {
			return done;
		}
		EntityType type = context.entityTypeOf(entity.getClass());
		ObjectId id = context.getEntity(entity);
		Object managed;
		if (id != null) {
			// An entity the context already manages is its own merge target.
			managed = entity;
		} else {
			KeyMapper km = type.getFieldSet();
			// Types keyed by object id have no key to look up, so an unmanaged object of such a
			// type always merges into a new instance.
			Value key = km.getKey().usesOid() ? null : km.keyOf(entity);
			managed = key != null ? context.findManaged(type, key) : null;
			if (managed == null) {
				managed = type.newInstance();
				// The pair is recorded before the fields are copied, so a reference cycle back to
				// this entity gets the new managed object instead of merging again.
				merged.put(entity, managed);
				copyFields(entity, managed, type);
				context.persistOne(managed, type);
				return managed;
			}
			id = context.entries.get(managed);
		}
		if (id.getStatus().isDeleted()) {
			throw Messages.REMOVED_ENTITY.create(type.getName()).withObject(entity);
		}
		// Recorded before copying for the same reason: cycles resolve to this managed object.
		merged.put(entity, managed);
		copyFields(entity, managed, type);
		return managed;
	}

	void copyFields(Object src, Object dst, EntityType type) {
		for (FieldMapping m : type.getFieldSet().getUpdateLogic().getMappings()) {
			if (m.getJavaClass() != null) {
				m.setValue(dst, mapValue(m.getValue(src), (m.getCascade() & mode) != 0));
			}
		}
	}

	/**
	 * Returns the value to set in a managed object for a value of the merged object.
	 */
	Object mapValue(Object v, boolean cascade) {
		if (v == null) {
			return null;
		}
		OType t = context.getObjectStore().getTypeOf(v);
		if (t.isEntity()) {
			// Once merged in this operation, an object maps to the same managed object even where
			// the member does not cascade.
			if (cascade || merged.containsKey(v)) { // cascaded, or merged already in this operation
				return merge(v);
			}
			ObjectId id = context.getEntity(v);
			if (id != null) {
				return v;
			}
			KeyMapper km = ((EntityType) t).getFieldSet();
			Value key = km.getKey().usesOid() ? null : km.keyOf(v);
			Object managed = key != null ? context.findManaged((EntityType) t, key) : null;
			// When no managed object has the key, the given object itself is set.
			return managed != null ? managed : v;
		} else if (t.isEmbeddable()) {
			// An embeddable value gets a fresh copy, so the managed object never shares it with
			// the merged one.
			Object copy = t.newInstance();
			copyFields(v, copy, (EntityType) t);
			return copy;
		}
		return DetachOperation.mapContainer(v, e -> mapValue(e, cascade));
	}
}
