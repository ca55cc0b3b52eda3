package com.fenvedex.spi;

import com.fenvedex.cache.SchemaWriter;

/**
 * The public face of a type of the object model: an entity, an embeddable, an enum, a plain
 * class, an array, a collection, a map or a built-in value.
 */
public abstract class OType {

	public abstract String getName();

	public abstract int getId();

	public abstract Class getSysType();

	/**
	 * Returns the category: 1 root Object, 2 plain class, 3 enum, 4 entity, 5 embeddable, 6 array,
	 * 7 collection, 8 map, 9 built-in value.
	 */
	public abstract int getCategory();

	public abstract boolean isObject();

	public abstract boolean isEntity();

	public abstract boolean isEmbeddable();

	/**
	 * Returns true for types whose instances may hold references (user types, arrays,
	 * collections and maps).
	 */
	public abstract boolean isContainer();

	/**
	 * Returns true for collections and maps.
	 */
	public abstract boolean isMulti();

	/**
	 * Returns true for entity types, whose values are stored as references.
	 */
	public abstract boolean isReference();

	public abstract int getIdLength();

	public abstract void initSysType();

	public abstract void writeSchema(SchemaWriter writer);

	public abstract void writeStrictly(Object value, OWriter writer);

	public abstract Object readStrictly(OReader reader);

	public abstract Object readAndAdjust(OReader reader);

	public abstract void visitRefs(Object value, OVisitor visitor, int depth);

	public abstract void visitKeyRefs(Object value, OVisitor visitor, int depth);

	public abstract Object newInstance();
}
