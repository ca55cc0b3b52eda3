package com.fenvedex.cache;

/**
 * The <code>TypeIdValue</code> class represents the data of an embedded
 * object type id.
 */
public final class TypeIdValue extends Value {

	/**
	 * The <code>TypeIdValue</code> constants array.
	 */
	static final TypeIdValue[] cache = new TypeIdValue[240];

	/**
	 * The cached instances of type ids -40 to 199.
	 */
	static {
		// Index is id + 40: id -40 is slot 0 and id 199 is slot 239. valueOf shares these
		// instances and creates new ones outside the range, so identity comparison is not
		// reliable.
		for (int i = 0; i < cache.length; i++) {
			cache[i] = new TypeIdValue(i - 40);
		}
	}

	/**
	 * Returns a <code>TypeIdValue</code> object.
	 * 
	 * @param typeId the type id
	 * @return the <code>TypeIdValue</code> object
	 */
	public static TypeIdValue valueOf(int typeId) {
		return typeId >= -40 && typeId < 200 ? cache[typeId + 40] :
			new TypeIdValue(typeId);
	}

	/**
	 * The type id.
	 */
	final int value;

	/**
	 * Creates the <code>TypeIdValue</code> object.
	 * 
	 * @param typeId the type id value
	 */
	public TypeIdValue(int typeId) {
		this.value = typeId;
	}

	/**
	 * @see com.fenvedex.cache.Value#getTypeOrder()
	 */
	@Override
	public int getTypeOrder() {
		return -42;
	}

	/**
	 * Gets the type id value.
	 * 
	 * @return the type id
	 */
	public int getValue() {
		return value;
	}

	/**
	 * @see com.fenvedex.cache.Value#getByteSize()
	 */
	@Override
	public int getByteSize() {
		return 4;
	}

	/**
	 * @see com.fenvedex.cache.Value#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		if (o instanceof TypeIdValue) {
			return value - ((TypeIdValue) o).value;
		} else {
			Value nv = (Value) o;
			// A value with a higher type order than -42 makes this compare greater. Otherwise the
			// other value's comparison is negated.
			return nv.getTypeOrder() > -42 ? 1 :
				-nv.compareTo(this);
		}
	}

	/**
	 * @see com.fenvedex.cache.Value#writeTo(com.fenvedex.cache.ByteWriter)
	 */
	@Override
	public void writeTo(ByteWriter bw) {
		bw.writeByte(102);
		bw.writeCompactInt(value);
	}

	/**
	 * @see com.fenvedex.cache.Value#hashCode()
	 */
	@Override
	public int hashCode() {
		return value;
	}

	/**
	 * @see com.fenvedex.cache.Value#getExplainNode()
	 */
	@Override
	public ExplainNode getExplainNode() {
		ExplainNode en = super.getExplainNode();
		en.add(DescriptionItem.of(
			"Type",
			value));
		return en;
	}
	
	/**
	 * @see com.fenvedex.cache.Value#toString()
	 */
	@Override
	public String toString() {
		return "type(" + value + ')';
	}

}
