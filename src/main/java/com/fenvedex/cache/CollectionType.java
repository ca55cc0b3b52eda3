package com.fenvedex.cache;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * The type of a collection: its size, then each element.
 */
public final class CollectionType extends ValueType {

	OType elementType;
	final Comparator comparator;

	public CollectionType(ObjectStore store, Class implClass, OType elementType, Comparator comparator) {
		super(store, implClass, 7);
		this.elementType = elementType;
		this.comparator = comparator;
	}

	public OType getElementType() {
		return elementType;
	}

	@Override
	OType[] getElementTypes() {
		return new OType[] { elementType };
	}

	@Override
	void setElementTypes(OType[] types) {
		elementType = types[0];
	}

	@Override
	Comparator getComparator() {
		return comparator;
	}

	/**
	 * Returns this type with a declared element type.
	 */
	public CollectionType withElementType(OType type) {
		// Keeps this instance when the element type is the same object (compared by identity).
		return type == elementType ? this : (CollectionType) copyWith(new OType[] { type });
	}

	/**
	 * Returns the variant of this type for the runtime class of a collection.
	 */
	public CollectionType forObject(Object collection) {
		return (CollectionType) variantFor(collection);
	}

	/**
	 * Fills a collection from its stored form (an array of elements).
	 */
	public void extract(Collection value, Object data, ObjectTracker tracker) {
		// data must be an Object[]; elements are added in their stored order.
		for (Object e : (Object[]) data) {
			value.add(e);
		}
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		Collection c = (Collection) value;
		// The size goes first as a packed int, so the reader can size its array before reading the
		// elements.
		writer.writePackedInt(c.size());
		for (Object e : c) {
			writer.writeElement(elementType, e);
		}
	}

	/**
	 * Reads the elements; a hashed or sorted collection is filled after the objects that its
	 * elements refer to are loaded, since their hash codes and order depend on their content.
	 */
	@Override
	public Object readStrictly(OReader reader) {
		Collection c = (Collection) newInstance();
		// The collection is registered with the reader before any of its elements are read.
		reader.addEmbeddedToStack(c);
		Object[] elements = new Object[reader.readPackedInt()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = reader.readElement();
		}
		// Lists are filled at once, in the order read. Other collections are filled now only when
		// the reader is not a TypeReader or does not defer them.
		if (c instanceof List || !(reader instanceof TypeReader) || !((TypeReader) reader).defer(c, elements)) {
			extract(c, elements, null);
		}
		return c;
	}

	@Override
	public void visitRefs(Object value, OVisitor visitor, int depth) {
		for (Object e : (Collection) value) {
			// Null elements are skipped.
			if (e != null) {
				visitor.visitReference(e);
			}
		}
	}
}
