package com.fenvedex.cache;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OWriter;

/**
 * An ordered list of field mappings: the current fields of a type, an old layout, the required
 * fields or the key fields.
 */
public class UpdateLogic {

	static final UpdateLogic EMPTY = new UpdateLogic(new FieldMapping[0]);

	final FieldMapping[] mappings;

	UpdateLogic(FieldMapping[] mappings) {
		this.mappings = mappings;
	}

	public String[] getFieldNames() {
		String[] names = new String[mappings.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = mappings[i].getName();
		}
		return names;
	}

	public FieldMapping[] getMappings() {
		return mappings;
	}

	/**
	 * Describes the field values of a record read by the reader.
	 */
	public ExplainNode explain(TypeReader reader) {
		ExplainNode node = new ExplainNode("Fields", mappings.length);
		for (FieldMapping m : mappings) {
			// One element is consumed per mapping, in order, so the reader must be positioned at
			// the first field.
			node.add(new ExplainNode(m.getName(), reader.readElement()));
		}
		return node;
	}

	/**
	 * Writes the key fields of an instance.
	 */
	public void writeKey(Object instance, OWriter writer) {
		// Mapping order is the key layout, and readKey reads in the same order, so both must use
		// the same list.
		for (FieldMapping m : mappings) {
			writer.writeElement(m.getType(), m.getValue(instance));
		}
	}

	/**
	 * Reads the key fields into an instance.
	 */
	public void readKey(Object instance, OReader reader) {
		for (FieldMapping m : mappings) {
			m.setValue(instance, m.getType().readAndAdjust(reader));
		}
	}

	/**
	 * Tells whether the type has no key fields and uses generated object ids.
	 */
	public boolean usesOid() {
		// An empty list, such as EMPTY, means the type uses generated object ids.
		return mappings.length == 0;
	}
}
