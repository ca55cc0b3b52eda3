package com.fenvedex.cache;

/**
 * A reference to an entity reached as an element of a collection.
 */
public final class SetValueRef extends Value {

	final ObjectRef ref;

	SetValueRef(ObjectRef ref) {
		this.ref = ref;
	}

	public Value getRef() {
		return ref;
	}

	@Override
	public int getTypeOrder() {
		// The same type order as the held reference, so both forms sort together.
		return ref.getTypeOrder();
	}

	@Override
	protected int compareSame(Value other) {
		// The other side is unwrapped too, so this compares against a wrapped or plain reference
		// alike.
		return ref.compareSame(other instanceof SetValueRef ? ((SetValueRef) other).ref : other);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public void writeTo(ByteWriter bw) {
		ref.writeTo(bw);
	}
}
