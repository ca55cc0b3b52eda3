package com.fenvedex.cache;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;

import java.util.Comparator;
import java.util.Map;

/**
 * The type of a map: its size, then each key and value.
 */
public final class MapType extends ValueType {

	OType keyType;
	OType valueType;
	final Comparator comparator;

	public MapType(ObjectStore store, Class implClass, OType keyType, OType valueType, Comparator comparator) {
		super(store, implClass, 8);
		this.keyType = keyType;
		this.valueType = valueType;
		this.comparator = comparator;
	}

	public OType getKeyType() {
		return keyType;
	}

	public OType getValueType() {
		return valueType;
	}

	@Override
	OType[] getElementTypes() {
		return new OType[] { keyType, valueType };
	}

	@Override
	void setElementTypes(OType[] types) {
		keyType = types[0];
		valueType = types[1];
	}

	@Override
	Comparator getComparator() {
		return comparator;
	}

	/**
	 * Returns this type with declared key and value types.
	 */
	public MapType withTypes(OType key, OType value) {
		return key == keyType && value == valueType ? this : (MapType) copyWith(new OType[] { key, value });
	}

	/**
	 * Returns the variant of this type for the runtime class of a map.
	 */
	public MapType forObject(Object map) {
		return (MapType) variantFor(map);
	}

	/**
	 * Fills a map from its stored form (an array of keys and values).
	 */
	public void extract(Map map, Object data, ObjectTracker tracker) {
		Object[] pairs = (Object[]) data;
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		Map<?, ?> m = (Map) value;
		// The size goes first and each key is followed by its value; readStrictly reads them back
		// in the same order.
		writer.writePackedInt(m.size());
		for (Map.Entry e : m.entrySet()) {
			writer.writeMapKeyElement(keyType, e.getKey());
			writer.writeElement(valueType, e.getValue());
		}
	}

	@Override
	public Object readStrictly(OReader reader) {
		Map m = (Map) newInstance();
		reader.addEmbeddedToStack(m);
		// The stored count is of entries, so the array holds twice as many elements: each key at
		// an even index with its value right after it. For example, 3 entries read 6 elements.
		Object[] pairs = new Object[reader.readPackedInt() * 2];
		for (int i = 0; i < pairs.length; i++) {
			pairs[i] = reader.readElement();
		}
		// A TypeReader that accepts the pairs takes over filling the map, which stays empty here.
		// Any other reader, or a refusal, fills it at once.
		if (!(reader instanceof TypeReader) || !((TypeReader) reader).defer(m, pairs)) {
			extract(m, pairs, null);
		}
		return m;
	}

	@Override
	public void visitRefs(Object value, OVisitor visitor, int depth) {
		for (Map.Entry e : ((Map<?, ?>) value).entrySet()) {
			// Null keys and null values are not visited.
			if (e.getKey() != null) {
				visitor.visitReference(e.getKey());
			}
			if (e.getValue() != null) {
				visitor.visitReference(e.getValue());
			}
		}
	}
}
