package com.fenvedex.cache;

import com.fenvedex.spi.OReader;

/**
 * An earlier field layout of a type; reads records written under it into current instances.
 */
public final class TypeVersion implements Exportable {

	public static final TypeVersion[] EMPTY = new TypeVersion[0];

	EntityType type;
	final int index;
	final int category;
	final String[] fieldNames;
	UpdateLogic updateLogic;

	public TypeVersion(EntityType type, int index, int category, String[] fieldNames) {
		this.type = type;
		this.index = index;
		this.category = category;
		this.fieldNames = fieldNames;
	}

	/**
	 * changed is not used here. index is the position that the caller assigns.
	 */
	public static TypeVersion read(SchemaReader reader, EntityType type, int index, FastHashMap changed) {
		int category = reader.readPackedInt();
		return new TypeVersion(type, index, category, IndexDef.toStrings(reader.readArray()));
	}

	public void write(SchemaWriter writer) {
		writer.writePackedInt(category);
		writer.writeArray(fieldNames);
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	/**
	 * Returns the fields of this layout, each mapped to the current field of the same name; a
	 * field that the type no longer has is read and dropped.
	 */
	public UpdateLogic getUpdateLogic() {
		// This is built once and cached. setType clears the cache, because the mappings come from
		// the type's current field set.
		if (updateLogic == null) {
			KeyMapper current = type.getFieldSet();
			FieldMapping[] mappings = new FieldMapping[fieldNames.length];
			for (int i = 0; i < mappings.length; i++) {
				FieldMapping m = current.getMapping(fieldNames[i]);
				// A dropped field still gets a mapping, typed as the store's object type, so its
				// value is consumed and the reader stays in step with the old layout.
				mappings[i] = m != null ? m : new FieldMapping(fieldNames[i], type.getObjectStore().getObjectType());
			}
			updateLogic = new UpdateLogic(mappings);
		}
		return updateLogic;
	}

	public void readInto(Object record, OReader reader) {
		// Values are read in fieldNames order, which is the order in which they were stored.
		for (FieldMapping m : getUpdateLogic().getMappings()) {
			m.setValue(record, m.getType().readAndAdjust(reader));
		}
	}

	public void setType(EntityType type) {
		this.type = type;
		updateLogic = null;
	}

	public LogNode toLogNode() {
		return new LogNode("version").add("index", index).add("fields", String.join(",", fieldNames));
	}

	@Override
	public ExplainNode export() {
		return new ExplainNode("Version", index, new ExplainNode("Fields", String.join(", ", fieldNames)));
	}
}
