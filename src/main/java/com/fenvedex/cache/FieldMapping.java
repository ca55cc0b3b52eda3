package com.fenvedex.cache;

import com.fenvedex.spi.OType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * One persistent field of a type: its metadata, its declared type and reflective access (through
 * the field, or the getter and setter of a property).
 */
public class FieldMapping {

	final String name;
	final MemberDef member;
	final Field field;
	/** The getter and setter of a property (property access), or null. */
	final Method getter, setter;
	final OType type;
	/** The position in the field list of the declaring type's layout. */
	int index;
	/** The generator of a generated value, resolved on first use. */
	Generator generator;
	/** The value of the field's @OrderBy ("" for the key order), "-" when it has none; read on first use. */
	String orderBy;

	FieldMapping(MemberDef member, Field field, OType type) {
		this.name = member.getName();
		this.member = member;
		this.field = field;
		this.getter = member.getter;
		this.setter = member.setter;
		this.type = type;
	}

	/**
	 * Creates the mapping of a stored field that the class no longer has: its values are read
	 * and dropped.
	 */
	FieldMapping(String name, OType type) {
		this.name = name;
		this.member = null;
		this.field = null;
		// With no member, field or accessors, getValue returns null and setValue does nothing.
		this.getter = this.setter = null;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/** Returns the value of the field's JPA @OrderBy, or null. */
	String orderBy() {
		if (orderBy == null) {
			javax.persistence.OrderBy o = field != null ? field.getAnnotation(javax.persistence.OrderBy.class)
					: getter != null ? getter.getAnnotation(javax.persistence.OrderBy.class) : null;
			orderBy = o != null ? o.value().trim() : "-";
		}
		return orderBy.equals("-") ? null : orderBy;
	}

	public OType getType() {
		return type;
	}

	/**
	 * Returns the element type of a collection or the value type of a map, or null.
	 */
	public OType getElementType() {
		return type instanceof CollectionType ? ((CollectionType) type).getElementType()
				: type instanceof MapType ? ((MapType) type).getValueType()
				: type instanceof ArrayType ? ((ArrayType) type).getComponentType() : null;
	}

	/**
	 * Returns the type of the values the member holds.
	 */
	public OType getValueType() {
		OType e = getElementType();
		return e != null ? e : type;
	}

	public MemberDef getMemberDef() {
		return member;
	}

	public int getMemberIx() {
		return index;
	}

	int getCascade() {
		return member != null ? member.cascade : 0;
	}

	/**
	 * Tells whether values of the member may hold references to other objects.
	 */
	boolean mayHoldRefs() {
		int c = type.getCategory();
		return c == 1 || (c >= 4 && c <= 8);
	}

	/**
	 * Returns the declared class of the member, or null when the class has no such member.
	 */
	Class getJavaClass() {
		return getter != null ? getter.getReturnType() : field != null ? field.getType() : null;
	}

	public Object getValue(Object instance) {
		try {
			// A getter takes precedence over the field. A mapping with neither reads as null.
			return getter != null ? getter.invoke(instance) : field != null ? field.get(instance) : null;
		} catch (IllegalAccessException e) {
			throw Messages.FATAL_ERROR.create(e, e.getMessage());
		} catch (InvocationTargetException e) {
			// Reports the exception thrown inside the getter, not the reflective wrapper.
			throw Messages.FATAL_ERROR.create(e.getCause(), e.getCause());
		}
	}

	public void setValue(Object instance, Object value) {
		Class c = getJavaClass();
		// Stored fields the class no longer has are skipped.
		if (c == null) {
			return;
		}
		try {
			// Adjusts null for a primitive, and any value that is not an instance of the declared
			// class (the boxed class for primitives). When adjusting fails, the result of
			// adjusting null is stored instead.
			if (value == null ? c.isPrimitive() : !(c.isPrimitive() ? SystemType.wrapperOf(c) : c).isInstance(value)) {
				Object v = SystemType.adjust(value, c);
				value = v != SystemType.FAILED ? v : SystemType.adjust(null, c);
			}
			if (setter != null) {
				setter.invoke(instance, value);
			} else {
				field.set(instance, value);
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// The message names the class and the field, as in "p.A.name".
			throw Messages.ENTITY_LOAD_FAILED.create(e, instance.getClass().getName() + "." + name);
		}
	}

	/**
	 * Prepares the member of an instance for access: completes the load of a referenced object
	 * that is still waiting in its context's load queue.
	 */
	public void initialize(Object instance) {
		ObjectId id = EntityLookup.getEntity(getValue(instance));
		// Only a reference whose status still needs a fetch is loaded.
		if (id != null && id.getStatus().needsFetch()) {
			id.ensureLoaded();
		}
	}

	public boolean needsInverse(Object instance) {
		// True only for the non-owning side of a relationship whose value is still unset.
		return member != null && member.mappedBy != null && getValue(instance) == null;
	}

	/**
	 * Loads the inverse side of a relationship by a query.
	 */
	public Object queryInverse(Object ref, QueryExecutor executor) {
		EntityType target = (EntityType) getValueType();
		FieldMapping owner = target.getFieldSet().getMapping(member.mappedBy);
		FastHashMap params = new FastHashMap(2, 1f);
		params.put("owner", executor.database.getObject((ObjectRef) ref));
		// With mappedBy "dept" on a single-valued owner this gives "SELECT o FROM Emp o WHERE
		// o.dept = :owner". With a collection owner it gives ":owner MEMBER OF o.dept".
		List<Object> found = executor.list("SELECT o FROM " + target.getName() + " o WHERE "
				+ (owner.getType().isMulti() ? ":owner MEMBER OF o." : "o.") + member.mappedBy
				+ (owner.getType().isMulti() ? "" : " = :owner"), params);
		// A collection member gets a new list. A single member gets the first match, or null when
		// nothing matches.
		return getType().isMulti() ? new ArrayList<>(found) : found.isEmpty() ? null : found.get(0);
	}

	@Override
	public String toString() {
		return name;
	}
}
