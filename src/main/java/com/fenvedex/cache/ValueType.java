package com.fenvedex.cache;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;

import java.lang.reflect.Constructor;
import java.util.Comparator;

/**
 * The base of the container types that are kept in the schema: arrays, collections and maps.
 * Schema record: the class name, the ids of the element types, the comparator class name.
 */
public abstract class ValueType extends BaseType {

	/** The stored element type ids, resolved by initSysType. */
	int[] elementIds;

	protected ValueType(ObjectStore store, Class sysType, int typeCode) {
		super(store, sysType, typeCode);
	}

	/**
	 * Reads the schema record of a container type (leading byte 6 array, 7 collection, 8 map).
	 */
	public static BaseType readType(int category, SchemaReader reader, ObjectStore store) {
		String name = reader.readString();
		int[] ids = reader.readInts();
		String comparatorName = reader.readString();
		Class c = store.loadClass(name);
		Comparator comp = null;
		if (comparatorName != null) {
			try {
				// A comparator class that cannot be loaded or created only logs a warning, and the
				// type is read without a comparator.
				comp = (Comparator) TypeUtil.instantiateClass(store.loadClass(comparatorName));
			} catch (RuntimeException e) {
				store.getConfig().getLogger("type").warning("Comparator " + comparatorName + " cannot be created");
			}
		}
		OType root = store.getObjectType();
		// Any category other than 6 or 7 builds a map type. Element types start as the object type
		// until initSysType resolves the stored ids.
		ValueType t = category == 6 ? new ArrayType(store, c, root)
				: category == 7 ? new CollectionType(store, c, root, comp) : new MapType(store, c, root, root, comp);
		t.elementIds = ids;
		t.storedName = name;
		return t;
	}

	/** The class name of a type read from the schema. */
	String storedName;

	@Override
	public String getName() {
		// With no loaded class, the name falls back to the one read from the schema record.
		return sysType != null ? sysType.getName() : storedName;
	}

	/**
	 * Returns the element types (component; element; key and value).
	 */
	abstract OType[] getElementTypes();

	abstract Comparator getComparator();

	/**
	 * Resolves the stored element type ids.
	 */
	@Override
	public void initSysType() {
		if (elementIds != null) {
			OType[] types = new OType[elementIds.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = store.getTypeById(elementIds[i]);
				// An id with no known type falls back to the object type, so no element type is
				// ever null.
				if (types[i] == null) {
					types[i] = store.getObjectType();
				}
			}
			setElementTypes(types);
			// Clearing the ids makes a second call do nothing.
			elementIds = null;
		}
	}

	abstract void setElementTypes(OType[] types);

	@Override
	public void writeSchema(SchemaWriter writer) {
		writer.writeString(getName());
		OType[] types = getElementTypes();
		int[] ids = new int[types.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = types[i].getId();
		}
		writer.writeInts(ids);
		Comparator c = getComparator();
		writer.writeString(c != null ? c.getClass().getName() : null);
	}

	@Override
	public Object newInstance() {
		Comparator c = getComparator();
		if (c != null) {
			try {
				// A class without a Comparator constructor falls back to the no-arg constructor,
				// and the comparator is then not applied.
				Constructor ctor = instanceType.getConstructor(Comparator.class);
				return ctor.newInstance(c);
			} catch (ReflectiveOperationException e) {
				// fall back to the no-arg constructor
			}
		}
		return TypeUtil.instantiateClass(instanceType);
	}

	/**
	 * Reads a value of this kind of container; another value is a failure point.
	 */
	@Override
	public Object readAndAdjust(OReader reader) {
		Object v = reader.readElement();
		// Null passes for every kind. Code 6 accepts any array, 7 any Collection, and any other
		// code a Map.
		if (v == null || (typeCode == 6 ? v.getClass().isArray()
				: (typeCode == 7 ? java.util.Collection.class : java.util.Map.class).isInstance(v))) {
			return v;
		}
		reader.addFailurePoint();
		return null;
	}

	/**
	 * Returns a copy of this type (the same id and class) with other element types.
	 */
	ValueType copyWith(OType[] types) {
		ValueType t = typeCode == 6 ? new ArrayType(store, sysType, types[0])
				: typeCode == 7 ? new CollectionType(store, sysType, types[0], getComparator())
				: new MapType(store, sysType, types[0], types[1], getComparator());
		// Keeping the id makes the copy map to the same schema record as this type.
		t.id = id;
		return t;
	}

	/**
	 * Returns the variant of this type for the runtime class of a value, keeping the declared
	 * element types.
	 */
	ValueType variantFor(Object value) {
		TypeHints hints = TypeHints.getHints(value);
		Comparator c = hints != null ? hints.getComparator() : null;
		// This type is reused only for the same class and a matching comparator: none on either
		// side, or comparators of the same class.
		if (value.getClass() == sysType && (c == null ? getComparator() == null
				: getComparator() != null && getComparator().getClass() == c.getClass())) {
			return this;
		}
		ValueType t = (ValueType) store.getTypeOf(value);
		return t.copyWith(getElementTypes());
	}
}
