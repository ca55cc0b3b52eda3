package com.fenvedex;

import java.io.Serializable;

/**
 * A datastore identity: the type id and the object id of a stored object.
 */
public final class OID implements Serializable, Comparable<OID> {

	private static final long serialVersionUID = 1L;

	final int typeId;
	final long objectId;

	public OID(int typeId, long objectId) {
		this.typeId = typeId;
		this.objectId = objectId;
	}

	public int getTypeId() {
		return typeId;
	}

	public long getObjectId() {
		return objectId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OID && ((OID) o).typeId == typeId && ((OID) o).objectId == objectId;
	}

	@Override
	public int hashCode() {
		return typeId * 31 + Long.hashCode(objectId);
	}

	@Override
	public int compareTo(OID o) {
		// Orders by type id first, so the OIDs of one type sort together.
		return typeId != o.typeId ? Integer.compare(typeId, o.typeId) : Long.compare(objectId, o.objectId);
	}

	/**
	 * Returns the object id alone, the form that newObjectIdInstance parses back.
	 */
	@Override
	public String toString() {
		// The type id is left out, so OIDs of two types can print the same.
		return String.valueOf(objectId);
	}
}
