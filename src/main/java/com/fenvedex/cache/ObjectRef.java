/*
 * A Value that names a stored entity by type id and key. References order by type id, then by key,
 * and hash by key alone. They are written as a leading byte 100, the compact type id, and then the
 * key's own encoding.
 */
package com.fenvedex.cache;

/**
 * A reference to a stored entity by its type id and key.
 */
public class ObjectRef extends Value {

	final int typeId;
	final Value key;

	public ObjectRef(int typeId, Value key) {
		this.typeId = typeId;
		this.key = key;
	}

	public int getTypeId() {
		return typeId;
	}

	public Value getKey() {
		return key;
	}

	@Override
	public int getTypeOrder() {
		return 1;
	}

	@Override
	protected int compareSame(Value other) {
		ObjectRef o = (ObjectRef) other;
		int d = Integer.compare(typeId, o.typeId);
		// Type id decides first: a reference 3:k sorts before 5:k whatever the keys are; only
		// equal type ids compare their keys.
		return d != 0 ? d : key.compareTo(o.key);
	}

	@Override
	public int hashCode() {
		// References of different types with equal keys share a hash code.
		return key.hashCode();
	}

	@Override
	public void writeTo(ByteWriter bw) {
		write(typeId, key, bw);
	}

	@Override
	public String toString() {
		return typeId + ":" + key;
	}

	public static void write(int typeId, Value key, ByteWriter bw) {
		bw.writeByte(100);
		bw.writeCompactInt(typeId);
		key.writeTo(bw);
	}
}
