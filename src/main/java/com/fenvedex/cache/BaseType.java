package com.fenvedex.cache;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.TrackableUserType;

/**
 * The common base of the types of a database. The type code is the category: 1 root Object,
 * 2 plain class, 3 enum, 4 entity, 5 embeddable, 6 array, 7 collection, 8 map, 9 built-in value.
 */
public abstract class BaseType extends OType {

	ObjectStore store;
	Class sysType;
	Class instanceType;
	int id;
	int typeCode;

	protected BaseType(ObjectStore store, Class sysType, int typeCode) {
		this.store = store;
		this.sysType = sysType;
		// newInstance instantiates instanceType, which starts out the same as sysType.
		this.instanceType = sysType;
		this.typeCode = typeCode;
	}

	@Override
	public String getName() {
		// A type without a class shows as "#" and its id, for example "#12".
		return sysType != null ? sysType.getName() : "#" + id;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public Class getSysType() {
		return sysType;
	}

	public ObjectStore getObjectStore() {
		return store;
	}

	@Override
	public int getCategory() {
		return typeCode;
	}

	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}

	@Override
	public boolean isObject() {
		return typeCode == 1;
	}

	public boolean isEnum() {
		return typeCode == 3;
	}

	@Override
	public boolean isEntity() {
		return typeCode == 4;
	}

	@Override
	public boolean isEmbeddable() {
		return typeCode == 5;
	}

	public boolean isPersistable() {
		return typeCode == 4 || typeCode == 5;
	}

	@Override
	public boolean isContainer() {
		// Codes 4 to 8 are entity, embeddable, array, collection and map; plain classes, enums and
		// built-in values are excluded.
		return typeCode >= 4 && typeCode <= 8;
	}

	/**
	 * Returns true for collections and maps (an array is one value of its type).
	 */
	@Override
	public boolean isMulti() {
		return typeCode == 7 || typeCode == 8;
	}

	@Override
	public boolean isReference() {
		// Only the entity category counts as a reference.
		return typeCode == 4;
	}

	public boolean isAbstract() {
		return sysType != null && TypeUtil.isAbstract(sysType);
	}

	/**
	 * Tells whether the type is a built-in type of the engine.
	 */
	public boolean isInternal() {
		// Negative ids mark the built-in types.
		return id < 0;
	}

	/**
	 * Tells whether the type is kept out of user listings (a synthetic class).
	 */
	public boolean isHidden() {
		return sysType != null && com.fenvedex.spi.Synthetic.class.isAssignableFrom(sysType);
	}

	@Override
	public void initSysType() {
	}

	public TrackableUserType getDelegate() {
		return null;
	}

	public boolean isLoadable() {
		return false;
	}

	public int getFlagsMask() {
		return 0;
	}

	public int getTypeId() {
		return id;
	}

	public boolean isIdentityEnabled() {
		return false;
	}

	@Override
	public int getIdLength() {
		return 0;
	}

	public boolean isTrackable() {
		return false;
	}

	/**
	 * Writes nothing: built-in types are not kept in the schema.
	 */
	@Override
	public void writeSchema(SchemaWriter writer) {
		// Throws unless overridden, so every type written to the schema must override this.
		throw new InternalException();
	}

	@Override
	public Object newInstance() {
		return TypeUtil.instantiateClass(instanceType);
	}

	/**
	 * Visits the references of a value; values of this type hold none.
	 */
	@Override
	public void visitRefs(Object value, OVisitor visitor, int depth) {
	}

	/**
	 * Visits the references held by the keys of a value; values of this type have no keys.
	 */
	@Override
	public void visitKeyRefs(Object value, OVisitor visitor, int depth) {
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		// Throws unless overridden, so every type that writes values must override this.
		throw new InternalException();
	}

	@Override
	public Object readStrictly(OReader reader) {
		return reader.readElement();
	}

	/**
	 * Reads a value and converts it to this type's class; a value that cannot be converted is
	 * reported as a failure point and read as null (or the zero of a primitive).
	 */
	@Override
	public Object readAndAdjust(OReader reader) {
		Object v = reader.readElement();
		Object r = SystemType.adjust(v, sysType);
		// FAILED is a marker compared by identity. The failure is recorded and the read goes on
		// with null or a primitive zero.
		if (r == SystemType.FAILED) {
			reader.addFailurePoint();
			return SystemType.adjust(null, sysType);
		}
		return r;
	}

	public ExplainNode explain() {
		return new ExplainNode("Type", getName() + " (" + id + ")");
	}

	public ExplainNode exposeContent(Object instance, OReader reader) {
		return new ExplainNode(instance, getName() + " value", new ExplainNode("Value", reader.readElement()));
	}

	public String describeFor(Class instanceClass) {
		return "type " + getName();
	}

	public boolean checkFirstByte(int b) {
		// Every first byte is accepted.
		return true;
	}

	String getNodeName() {
		return isEntity() ? "entity" : isEmbeddable() ? "embeddable" : "type";
	}

	public LogNode newLogNode() {
		return new LogNode(getNodeName()).add("name", getName()).add("id", id);
	}

	@Override
	public String toString() {
		return getName();
	}
}
