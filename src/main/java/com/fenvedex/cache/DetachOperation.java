package com.fenvedex.cache;

import com.fenvedex.spi.OType;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.jdo.FetchPlan;

/**
 * Detaches entities: in place (JPA detach), or as detached copies by the fetch plan (JDO), which
 * makePersistent attaches back.
 */
public final class DetachOperation extends CascadingVisitor {

	final DatabaseContext context;
	/** The copies made by this operation, by original (and the attached objects by copy). */
	final IdentityHashMap<Object, Object> copies = new IdentityHashMap<>();
	/** The fields with a recursion depth followed on the path to the object being copied, with their counts. */
	final HashMap<FieldMapping, Integer> followed = new HashMap<>();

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
		// Only objects in the context cascade. Removing the entry here also stops a cycle from
		// reaching the object again.
		ObjectId id = context.entries.get(value);
		if (id == null) {
			return false;
		}
		context.unregister(id, null);
		return true;
	}

	/**
	 * Returns a detached copy of an object (a transient one is made persistent first).
	 */
	public Object detachCopy(Object entity) {
		return detachCopyAll(new Object[] { entity })[0];
	}

	/**
	 * Returns detached copies of objects, in an array of the same type.
	 */
	public Object[] detachCopyAll(Object[] entities) {
		// The clone keeps the array's runtime type. Null entries stay null.
		Object[] result = entities.clone();
		for (int i = 0; i < entities.length; i++) {
			// All transient objects are persisted before any copy is made.
			if (entities[i] != null && context.getEntity(entities[i]) == null) {
				result[i] = context.persistObject(entities[i], 1);
			}
		}
		for (int i = 0; i < entities.length; i++) {
			result[i] = detach(result[i], 0);
		}
		return result;
	}

	/**
	 * Copies an object with the fields of the fetch plan's groups (the fields an object is loaded
	 * with; a hollow object is loaded first with DETACH_LOAD_FIELDS, else only its key is copied),
	 * and the objects they reference up to the plan's maximum fetch depth and the fields'
	 * recursion depths; other fields of the copy are left unloaded (null).
	 */
	Object detach(Object entity, int depth) {
		if (entity == null) {
			return null;
		}
		// Shared and cyclic references resolve to one copy. The copy is recorded below before its
		// fields are filled, so a cycle back here gets the unfinished copy rather than recursing.
		Object copy = copies.get(entity);
		if (copy != null) {
			return copy;
		}
		ObjectId id = context.getEntity(entity);
		if (id == null) {
			throw context.newExceptionStateMismatch("detach an object", entity);
		}
		FetchPlanImpl plan = plan();
		int options = plan.getDetachmentOptions();
		// Without DETACH_LOAD_FIELDS a hollow object stays hollow, and only its key fields are
		// copied.
		if (id.getStatus().isHollow() && (options & FetchPlan.DETACH_LOAD_FIELDS) != 0) {
			context.queueLoadIfHollow(entity);
			context.runQueuedLoads();
		}
		boolean loaded = !id.getStatus().isHollow();
		context.preDetach(entity);
		EntityType type = id.type;
		copy = type.newInstance();
		copies.put(entity, copy);
		FetchPlanResult included = planFor(plan, type);
		FieldMapping[] fields = type.getFieldSet().getUpdateLogic().getMappings();
		ArrayList<FieldMapping> copied = new ArrayList<>(fields.length);
		ArrayList<Object> values = new ArrayList<>(fields.length);
		for (FieldMapping m : fields) {
			Object v = NOT_LOADED;
			// Key fields are always copied, whether loaded or in the plan.
			boolean key = m.member != null && m.member.is(MemberDef.KEY);
			if (key || loaded && included.includes(m)) {
				// The count is raised while this field is followed and restored after, so it
				// counts uses of the field on the current path only. Once it reaches the field's
				// limit (0 means none), maxDepth becomes the current depth, and any entity one
				// level further is NOT_LOADED.
				int limit = included.getRecursionDepth(m), count = followed.getOrDefault(m, 0);
				followed.put(m, count + 1);
				v = copyValue(m.getValue(entity), depth + 1, limit > 0 && count >= limit ? depth : plan.getMaxFetchDepth());
				followed.put(m, count);
			}
			// A value beyond the depth leaves the field null and out of the loaded fields. Attach
			// then skips it unless the application sets it.
			if (v == NOT_LOADED) {
				m.setValue(copy, null);
			} else {
				m.setValue(copy, v);
				copied.add(m);
				values.add(snapshotOf(v));
			}
		}
		FieldMapping[] loadedFields = copied.toArray(new FieldMapping[copied.size()]);
		register(copy, new Detached(type, id.obtainPrimaryKey(), id.storedVersion, loadedFields, values.toArray()));
		context.postDetach(copy, entity);
		return copy;
	}

	/**
	 * Sentinel, compared by identity, that tells "not loaded" apart from a null value.
	 */
	static final Object NOT_LOADED = new Object();

	/** Returns the context's fetch plan. */
	FetchPlanImpl plan() {
		return context.currentFetchPlan != null ? context.currentFetchPlan : context.newFetchPlan(null);
	}

	FetchPlanResult planFor(FetchPlanImpl plan, EntityType type) {
		synchronized (context) {
			return plan.planFor(type);
		}
	}

	/**
	 * Detaches the managed objects in place (JDO DetachAllOnCommit): they keep their loaded
	 * fields (with DETACH_UNLOAD_FIELDS those of the fetch plan) and leave the context.
	 */
	void detachAll() {
		FetchPlanImpl plan = plan();
		// Without DETACH_UNLOAD_FIELDS every field is kept and recorded as loaded.
		boolean unload = (plan.getDetachmentOptions() & FetchPlan.DETACH_UNLOAD_FIELDS) != 0;
		for (ObjectId id : context.managed()) {
			// Hollow and non-persistent objects are skipped and stay in the context.
			if (id.getStatus().isPersistent() && !id.getStatus().isHollow()) {
				context.preDetach(id.object);
				FetchPlanResult included = planFor(plan, id.type);
				ArrayList<FieldMapping> fields = new ArrayList<>();
				ArrayList<Object> values = new ArrayList<>();
				for (FieldMapping m : id.type.getFieldSet().getUpdateLogic().getMappings()) {
					if (unload && !(m.member != null && m.member.is(MemberDef.KEY)) && !included.includes(m)) {
						m.setValue(id.object, null);
					} else {
						fields.add(m);
						values.add(snapshotOf(m.getValue(id.object)));
					}
				}
				register(id.object, new Detached(id.type, id.key, id.storedVersion, fields.toArray(new FieldMapping[0]), values.toArray()));
				context.unregister(id, null);
				context.postDetach(id.object, id.object);
			}
		}
	}

	/**
	 * Returns the detached form of a field value: entities detached (NOT_LOADED beyond the
	 * depth), containers and embedded objects copied.
	 */
	Object copyValue(Object v, int depth, int maxDepth) {
		if (v == null) {
			return null;
		}
		// The copy gets its own Date, so changing one does not change the other.
		if (v instanceof Date) {
			return ((Date) v).clone();
		}
		OType t = store().getTypeOf(v);
		if (t instanceof EntityType && t.isEntity()) {
			// A negative maxDepth means no limit.
			if (maxDepth >= 0 && depth > maxDepth) {
				return NOT_LOADED;
			}
			// a transient object reached is made persistent by reachability
			return detach(context.getEntity(v) != null ? v : context.persistObject(v, 1), depth);
		}
		// Embedded objects are copied field by field at the same depth. A field beyond the depth
		// becomes null because they keep no list of loaded fields.
		if (t instanceof EntityType && t.isEmbeddable()) {
			Object copy = t.newInstance();
			for (FieldMapping m : ((EntityType) t).getFieldSet().getUpdateLogic().getMappings()) {
				Object f = copyValue(m.getValue(v), depth, maxDepth);
				m.setValue(copy, f == NOT_LOADED ? null : f);
			}
			return copy;
		}
		return mapContainer(v, e -> copyValue(e, depth, maxDepth));
	}

	interface Mapper {
		Object map(Object element);
	}

	/**
	 * Returns a new container like a collection, map or array with its elements mapped, the
	 * container itself for a value of another kind, or NOT_LOADED when an element is.
	 */
	static Object mapContainer(Object v, Mapper mapper) {
		if (v instanceof Collection) {
			Collection c = (Collection) newLike(v, v instanceof Set ? new HashSet() : new ArrayList());
			for (Object e : (Collection) v) {
				Object m = mapper.map(e);
				// One element beyond the depth makes the whole container NOT_LOADED, since a
				// partial container would look complete.
				if (m == NOT_LOADED) {
					return NOT_LOADED;
				}
				c.add(m);
			}
			return c;
		}
		if (v instanceof Map) {
			Map map = (Map) newLike(v, new HashMap());
			for (Map.Entry e : ((Map<?, ?>) v).entrySet()) {
				Object k = mapper.map(e.getKey()), m = mapper.map(e.getValue());
				if (k == NOT_LOADED || m == NOT_LOADED) {
					return NOT_LOADED;
				}
				map.put(k, m);
			}
			return map;
		}
		if (v instanceof Object[]) {
			Object[] a = ((Object[]) v).clone();
			for (int i = 0; i < a.length; i++) {
				if ((a[i] = mapper.map(a[i])) == NOT_LOADED) {
					return NOT_LOADED;
				}
			}
			return a;
		}
		// Primitive arrays are copied; any other value is shared as is.
		return v.getClass().isArray() ? cloneArray(v) : v;
	}

	static Object cloneArray(Object a) {
		int n = Array.getLength(a);
		Object c = Array.newInstance(a.getClass().getComponentType(), n);
		System.arraycopy(a, 0, c, 0, n);
		return c;
	}

	/**
	 * Returns an empty container of the class of another, or the fallback when it has no public
	 * no-arg constructor.
	 */
	static Object newLike(Object container, Object fallback) {
		try {
			return container.getClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			return fallback;
		}
	}

	ObjectStore store() {
		return context.getObjectStore();
	}

	/**
	 * Attaches a detached copy: its loaded fields (and the detached objects they reach) are
	 * copied into the managed object of its key, which is returned; without CopyOnAttach the
	 * detached object itself takes the place of the managed one, which must not be in the
	 * context before.
	 */
	public Object attach(Object detached) {
		// copies also maps detached objects to managed ones, so an object reached twice is
		// attached once.
		Object managed = copies.get(detached);
		if (managed != null) {
			return managed;
		}
		Detached state = stateOf(detached);
		context.preAttach(detached);
		EntityType type = context.entityTypeOf(detached.getClass());
		// Without CopyOnAttach the detached object replaces the managed one, so a managed object
		// of that key already in the context is refused.
		if (!context.copyOnAttach && context.keyIndex.get(type, state.key) != null) {
			throw context.newExceptionStateMismatch("attach an object whose copy is in the context", detached);
		}
		Object found = context.findManaged(type, state.key);
		ObjectId id = found != null ? context.getEntity(found) : null;
		if (id == null) {
			throw Messages.ENTITY_NOT_FOUND.create(type.getName() + "#" + state.key).withObject(detached);
		}
		// Version 0 means unversioned; new objects are not checked.
		if (state.version > 0 && !id.getStatus().isNew() && id.storedVersion != state.version) {
			throw Messages.VERSION_CONFLICT.create(id, state.version, id.storedVersion).withObject(detached);
		}
		if (!context.copyOnAttach) {
			for (FieldMapping m : type.getFieldSet().getUpdateLogic().getMappings()) {
				// Fields not written are filled from the managed object, so the detached object is
				// complete before it takes its place.
				if (!state.written(m, detached)) {
					m.setValue(detached, m.getValue(found));
				}
			}
			context.entries.remove(found);
			id.object = detached;
			context.entries.put(detached, id);
			found = detached;
		}
		// Recorded before the fields are attached, so a cycle back to this object resolves to the
		// managed one.
		copies.put(detached, found);
		context.attached.put(detached, found);
		for (FieldMapping m : type.getFieldSet().getUpdateLogic().getMappings()) {
			// The key is never overwritten.
			if ((m.member == null || !m.member.is(MemberDef.KEY)) && state.written(m, detached)) {
				m.setValue(found, attachValue(m.getValue(detached)));
			}
		}
		context.postAttach(found, detached);
		return found;
	}

	Object attachValue(Object v) {
		if (v == null) {
			return null;
		}
		// Only detached objects that are not managed are attached. A detached object that took a
		// managed one's place is kept.
		if (stateOf(v) != null && context.entries.get(v) == null) {
			Object managed = copies.get(v) != null ? copies.get(v) : context.attached.get(v);
			return managed != null ? managed : attach(v);
		}
		OType t = store().getTypeOf(v);
		return t instanceof EntityType ? v : mapContainer(v, this::attachValue);
	}

	/**
	 * Makes the managed objects refer to the managed objects of the detached objects that
	 * reachability attached, instead of the detached objects themselves.
	 */
	void replaceAttached() {
		for (ObjectId id : context.managed()) {
			// Hollow objects are skipped because their fields are not loaded.
			if (id.object != null && !id.getStatus().isHollow()) {
				for (FieldMapping m : id.type.getFieldSet().getUpdateLogic().getMappings()) {
					Object v = m.getValue(id.object);
					if (refersToDetached(v)) {
						m.setValue(id.object, attachValue(v));
					}
				}
			}
		}
	}

	/**
	 * Tells whether a value is, or a container holds, a detached object that is not managed.
	 */
	boolean refersToDetached(Object v) {
		if (v instanceof Collection || v instanceof Object[]) {
			for (Object e : v instanceof Collection ? ((Collection) v).toArray() : (Object[]) v) {
				if (refersToDetached(e)) {
					return true;
				}
			}
			return false;
		}
		if (v instanceof Map) {
			return refersToDetached(((Map) v).keySet()) || refersToDetached(((Map) v).values());
		}
		return v != null && stateOf(v) != null && context.entries.get(v) == null;
	}

	/**
	 * The state that an object was detached with: its type, key and version, the fields loaded
	 * and their values then.
	 */
	static final class Detached {
		final EntityType type;
		final Value key;
		final long version;
		final FieldMapping[] fields;
		final Object[] snapshot;
		boolean dirty;

		Detached(EntityType type, Value key, long version, FieldMapping[] fields, Object[] snapshot) {
			this.type = type;
			this.key = key;
			this.version = version;
			this.fields = fields;
			this.snapshot = snapshot;
		}

		boolean has(String field) {
			for (FieldMapping f : fields) {
				if (f.getName().equals(field)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Tells whether a field of the detached object is to be attached: loaded at detach, or not
		 * loaded (null) then and set by the application since.
		 */
		boolean written(FieldMapping m, Object detached) {
			Class c = m.getJavaClass();
			// A primitive field can never be null, so an unloaded primitive is never counted as
			// written.
			return has(m.getName()) || c != null && !c.isPrimitive() && m.getValue(detached) != null;
		}

		/**
		 * Tells whether a loaded field of the detached object was changed since it was detached.
		 */
		boolean isDirty(Object o) {
			// Once dirty, always dirty; the loop then stops early.
			for (int i = 0; !dirty && i < fields.length; i++) {
				dirty = !same(snapshot[i], snapshotOf(fields[i].getValue(o)));
			}
			return dirty;
		}
	}

	/**
	 * Returns what a value is compared by for the dirty check of a detached object.
	 */
	static Object snapshotOf(Object v) {
		// Collections are compared by their elements in iteration order. Maps and Dates are
		// copied, so changes made later are seen.
		return v instanceof Collection ? ((Collection) v).toArray() : v instanceof Map ? new HashMap((Map) v)
				: v instanceof Date ? ((Date) v).clone() : v != null && v.getClass().isArray() ? cloneArray(v) : v;
	}

	static boolean same(Object a, Object b) {
		return a == b || a != null && b != null && (a instanceof Object[] && b instanceof Object[]
				? Arrays.equals((Object[]) a, (Object[]) b)
				: a.getClass().isArray() ? Arrays.deepEquals(new Object[] { a }, new Object[] { b }) : a.equals(b));
	}

	/**
	 * The hash is kept because a cleared reference can no longer give its object's identity hash
	 * to find its bucket.
	 */
	static final class Ref extends WeakReference<Object> {
		final int hash;
		final Detached state;

		Ref(Object o, Detached state) {
			super(o, cleared);
			this.hash = System.identityHashCode(o);
			this.state = state;
		}
	}

	/** The detached copies, weakly by identity. */
	static final HashMap<Integer, ArrayList<Ref>> detachedCopies = new HashMap<>();
	static final ReferenceQueue<Object> cleared = new ReferenceQueue<>();

	static synchronized void register(Object copy, Detached state) {
		// References to collected copies are purged on each register.
		for (Ref r; (r = (Ref) cleared.poll()) != null;) {
			ArrayList<Ref> refs = detachedCopies.get(r.hash);
			if (refs != null && refs.remove(r) && refs.isEmpty()) {
				detachedCopies.remove(r.hash);
			}
		}
		ArrayList<Ref> refs = detachedCopies.computeIfAbsent(System.identityHashCode(copy), k -> new ArrayList<>(1));
		refs.removeIf(r -> r.get() == copy); // an object detached again has its new state
		refs.add(new Ref(copy, state));
	}

	/**
	 * Returns the detached state of an object detached by this engine, or null.
	 */
	static synchronized Detached stateOf(Object o) {
		ArrayList<Ref> refs = o == null ? null : detachedCopies.get(System.identityHashCode(o));
		if (refs != null) {
			for (Ref r : refs) {
				// Matched by identity, not equals.
				if (r.get() == o) {
					return r.state;
				}
			}
		}
		return null;
	}
}
