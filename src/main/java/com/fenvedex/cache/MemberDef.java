package com.fenvedex.cache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The metadata of one field or property of a user class.
 */
public final class MemberDef {

	static final MemberDef[] EMPTY = new MemberDef[0];

	// Flags
	static final int PERSISTENT = 1, KEY = 2, VERSION = 4, REQUIRED = 8, METHOD = 16, LAZY = 64, GENERATED = 128,
			EMBEDDED = 256, ENUM_NAME = 512, DATE = 1024, TIME = 2048, KEY_ENUM_NAME = 4096, KEY_DATE = 8192,
			KEY_TIME = 16384, EMBEDDED_ID = 32768, ONE_SIDE = 32, IN_DEFAULT_GROUP = 65536,
			NOT_IN_DEFAULT_GROUP = 131072, UUID_HEX = 262144, UUID_STRING = 524288;

	final String name;
	final String typeName;
	int flags;
	/** The cascaded operations: 1 persist, 2 merge, 4 remove, 8 refresh, 16 detach. */
	int cascade;
	/** The owner field of an inverse (mapped-by) relationship, or null. */
	String mappedBy;
	/** The name of the generator of a generated value, or null for the type's id sequence. */
	String generator;
	/** The field, when the class is loaded. */
	transient Field field;
	/** The getter and setter of a property (METHOD), when the class is loaded. */
	transient Method getter, setter;

	MemberDef(String name, String typeName) {
		this.name = name;
		this.typeName = typeName;
	}

	/**
	 * The fields are read in the order write writes them: name, type name, flags, cascade,
	 * mappedBy, generator.
	 */
	MemberDef(SchemaReader r) {
		this(r.readString(), r.readString());
		flags = r.readInt();
		cascade = r.readPackedInt();
		mappedBy = r.readString();
		generator = r.readString();
	}

	void write(SchemaWriter w) {
		w.writeString(name);
		w.writeString(typeName);
		w.writeInt(flags);
		w.writePackedInt(cascade);
		w.writeString(mappedBy);
		w.writeString(generator);
	}

	/**
	 * Finds the getter (getX, or isX for a boolean) and the setter of the member as a property of
	 * a class; false when the class has no such pair.
	 */
	boolean bindProperty(Class c) {
		// A name whose second letter is upper case is used as is; otherwise its first letter is
		// capitalized. For example, "xPos" gives "getxPos" and "name" gives "getName". An empty
		// name fails on charAt.
		String cap = name.length() > 1 && Character.isUpperCase(name.charAt(1)) ? name
				: Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// Only methods declared by c itself are searched, not inherited ones.
		for (Method g : c.getDeclaredMethods()) {
			if (g.getParameterCount() == 0 && (g.getName().equals("get" + cap)
					|| g.getName().equals("is" + cap) && g.getReturnType() == boolean.class)) {
				try {
					// The setter must take exactly the getter's return type. A getter without such
					// a setter is skipped, and the search goes on.
					setter = c.getDeclaredMethod("set" + cap, g.getReturnType());
				} catch (NoSuchMethodException e) {
					continue;
				}
				getter = g;
				getter.setAccessible(true);
				setter.setAccessible(true);
				return true;
			}
		}
		return false;
	}

	boolean is(int flag) {
		return (flags & flag) != 0;
	}

	public String getName() {
		return name;
	}

	public TypeRef getTypeRef() {
		// The getter's return type is preferred, then the field's type, then the primitive class
		// of the type name, which is null for a name that is not primitive.
		return new TypeRef(typeName, getter != null ? getter.getReturnType()
				: field != null ? field.getType() : TypeUtil.primitiveClassNamed(typeName));
	}

	public boolean isPersistent() {
		return is(PERSISTENT);
	}

	public boolean isPrimaryKey() {
		return is(KEY);
	}

	public boolean isVersion() {
		return is(VERSION);
	}

	/**
	 * Tells whether the member may be null: not a key, not required and not of a primitive type.
	 */
	public boolean isOptional() {
		// Either flag alone makes the member not optional.
		return !is(REQUIRED | KEY) && TypeUtil.primitiveClassNamed(typeName) == null;
	}

	public boolean isMethod() {
		return is(METHOD);
	}

	public String getMethodName() {
		// Without a bound getter, the first letter is always capitalized, whatever the second
		// letter is.
		return getter != null ? getter.getName() : "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Tells whether the member is declared on the one side of its relationship (a OneToOne or
	 * OneToMany annotation); the mapped-by (not stored) side is the one with a mappedBy value.
	 */
	public boolean isInverse() {
		return is(ONE_SIDE);
	}

	public boolean isLazyInverse() {
		return mappedBy != null && is(LAZY);
	}

	/**
	 * Returns the hints the value writer takes for the member (enum by name, date or time).
	 */
	int getWriterFlags() {
		// Each member flag maps to one writer bit. For example, ENUM_NAME with DATE gives 0x40 |
		// 0x1000 = 0x1040.
		return (is(ENUM_NAME) ? 0x40 : 0) | (is(KEY_ENUM_NAME) ? 0x80 : 0) | (is(DATE) ? 0x1000 : 0)
				| (is(TIME) ? 0x2000 : 0) | (is(KEY_DATE) ? 0x4000 : 0) | (is(KEY_TIME) ? 0x8000 : 0);
	}

	@Override
	public String toString() {
		return name + ":" + typeName + ":" + flags + ":" + cascade + ":" + mappedBy;
	}
}
