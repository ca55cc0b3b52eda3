package com.fenvedex.cache;

/**
 * One record write (operation 3) or delete (operation 4). As a value it stands for its key.
 */
public final class FieldUpdate extends Value {

	final int operation;
	final Value key;
	final Value entityKey;
	final long version;
	final byte[] bytes;

	public FieldUpdate(int operation, Value key, long version, byte[] bytes) {
		this.operation = operation;
		this.key = key;
		// entityKey is the same object as key here, so isComposite is false for updates made by
		// this constructor.
		this.entityKey = key;
		this.version = version;
		this.bytes = bytes;
	}

	public int getOperation() {
		return operation;
	}

	public Value getKey() {
		return key;
	}

	/**
	 * Returns the key of the entity that the update belongs to.
	 */
	public Value getEntityKey() {
		return entityKey;
	}

	/**
	 * Tells whether the update writes part of an entity's record under a key of its own.
	 */
	public boolean isComposite() {
		// Compares by reference, not by equals.
		return entityKey != key;
	}

	public long getVersion() {
		return version;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public int getTypeOrder() {
		return key.getTypeOrder();
	}

	@Override
	public void writeTo(ByteWriter bw) {
		key.writeTo(bw);
	}

	@Override
	public Object toObject() {
		return key.toObject();
	}

	@Override
	public int compareTo(Object o) {
		// Compares by key and unwraps another update, so updates sort among plain key values.
		return key.compareTo(o instanceof FieldUpdate ? ((FieldUpdate) o).key : o);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
