package com.fenvedex.cache;

import java.util.HashMap;

/**
 * The managed objects of a context by type hierarchy and key.
 */
public final class KeyIndex {

	/**
	 * Keyed by the id of the root type, so a type and its subtypes share one key map and a key
	 * names one object across the hierarchy.
	 */
	final HashMap<Integer, HashMap<Value, ObjectId>> byRoot = new HashMap<>();

	/**
	 * Returns the topmost entity type of a type's hierarchy, under which keys are unique.
	 */
	static EntityType rootOf(EntityType t) {
		// Climbing stops below a non-entity or mapped superclass supertype.
		while (t.getSuperType() != null && t.getSuperType().isEntity()
				&& !t.getSuperType().getTypeDef().isMappedSuperclass()) {
			t = t.getSuperType();
		}
		return t;
	}

	ObjectId get(EntityType type, Value key) {
		HashMap<Value, ObjectId> m = byRoot.get(rootOf(type).getId());
		return m != null ? m.get(key) : null;
	}

	void remove(ObjectId id) {
		HashMap<Value, ObjectId> m = byRoot.get(rootOf(id.getType()).getId());
		// Removed only while the map still holds this same id, so a newer object registered under
		// the key stays.
		if (m != null && id.key != null && m.get(id.key) == id) {
			m.remove(id.key);
		}
	}

	/**
	 * Registers an object under its key.
	 */
	public void add(ObjectId entity) {
		// A later object with the same key replaces the earlier one.
		byRoot.computeIfAbsent(rootOf(entity.getType()).getId(), k -> new HashMap<>()).put(entity.key, entity);
	}
}
