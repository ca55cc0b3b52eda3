package com.fenvedex.cache;

import java.lang.reflect.Field;

/**
 * The metadata of one field or property of a user class.
 */
public final class MemberDef {

	static final MemberDef[] EMPTY = new MemberDef[0];

	// Flags
	static final int PERSISTENT = 1, KEY = 2, VERSION = 4, REQUIRED = 8, METHOD = 16, LAZY = 64, GENERATED = 128,
			EMBEDDED = 256, ENUM_NAME = 512, DATE = 1024, TIME = 2048, KEY_ENUM_NAME = 4096, KEY_DATE = 8192,
			KEY_TIME = 16384, EMBEDDED_ID = 32768;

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

	MemberDef(String name, String typeName) {
		this.name = name;
		this.typeName = typeName;
	}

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

	boolean is(int flag) {
		return (flags & flag) != 0;
	}

	public String getName() {
		return name;
	}

	public TypeRef getTypeRef() {
		return new TypeRef(typeName, field != null ? field.getType() : TypeUtil.primitiveClassNamed(typeName));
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

	public boolean isOptional() {
		return !is(REQUIRED);
	}

	public boolean isMethod() {
		return is(METHOD);
	}

	public String getMethodName() {
		return "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Tells whether the member is the inverse (mapped-by) side of a relationship.
	 */
	public boolean isInverse() {
		return mappedBy != null;
	}

	public boolean isLazyInverse() {
		return mappedBy != null && is(LAZY);
	}

	/**
	 * Returns the hints the value writer takes for the member (enum by name, date or time).
	 */
	int getWriterFlags() {
		return (is(ENUM_NAME) ? 0x40 : 0) | (is(KEY_ENUM_NAME) ? 0x80 : 0) | (is(DATE) ? 0x1000 : 0)
				| (is(TIME) ? 0x2000 : 0) | (is(KEY_DATE) ? 0x4000 : 0) | (is(KEY_TIME) ? 0x8000 : 0);
	}

	@Override
	public String toString() {
		return name + ":" + typeName + ":" + flags + ":" + cascade + ":" + mappedBy;
	}
}
