/*
 * Describes an array type, category 6, by its component type. It writes the length as a packed int
 * and then each element through the component type. Reading sizes the array from that length and
 * converts each element to the component class.
 */
package com.fenvedex.cache;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;

import java.lang.reflect.Array;
import java.util.Comparator;

/**
 * The type of an array: its length, then each element.
 */
public final class ArrayType extends ValueType {

	OType componentType;

	public ArrayType(ObjectStore store, Class arrayClass, OType componentType) {
		super(store, arrayClass, 6);
		this.componentType = componentType;
	}

	public OType getComponentType() {
		return componentType;
	}

	@Override
	OType[] getElementTypes() {
		return new OType[] { componentType };
	}

	@Override
	void setElementTypes(OType[] types) {
		componentType = types[0];
	}

	@Override
	Comparator getComparator() {
		return null;
	}

	@Override
	public Object newInstance() {
		// An empty array of the component class.
		return Array.newInstance(sysType.getComponentType(), 0);
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		int n = Array.getLength(value);
		// The length goes first so the reader can allocate the array before reading the elements.
		writer.writePackedInt(n);
		for (int i = 0; i < n; i++) {
			writer.writeElement(componentType, Array.get(value, i));
		}
	}

	@Override
	public Object readStrictly(OReader reader) {
		int n = reader.readPackedInt();
		Class cc = sysType.getComponentType();
		Object array = Array.newInstance(cc, n);
		// The array is put on the reader's embedded stack before any of its elements is read.
		reader.addEmbeddedToStack(array);
		for (int i = 0; i < n; i++) {
			Object v = SystemType.adjust(reader.readElement(), cc);
			// An element that cannot be converted becomes null, or the zero of a primitive
			// component, and no failure point is recorded.
			Array.set(array, i, v != SystemType.FAILED ? v : SystemType.adjust(null, cc));
		}
		return array;
	}

	@Override
	public void visitRefs(Object value, OVisitor visitor, int depth) {
		// Primitive arrays hold no references, and the Object[] cast is valid only for reference
		// components.
		if (!sysType.getComponentType().isPrimitive()) {
			for (Object e : (Object[]) value) {
				if (e != null) {
					visitor.visitReference(e);
				}
			}
		}
	}
}
