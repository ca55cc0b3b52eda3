package com.fenvedex.cache;

import java.lang.reflect.Field;

/**
 * The metadata of one user class: members, indexes, generators, table, flags and the CRC of its
 * shape. Built from annotations by the schema catalog, or read back from a schema record.
 */
public final class TypeDef {

	/**
	 * These are bit flags combined in flags, so each must stay a distinct power of two.
	 */
	static final int MAPPED_SUPERCLASS = 1, CUSTOM_STRUCTURE = 2, CUSTOM_KEY = 4, VERSIONED = 8;

	String name;
	String superTypeName;
	/** The entity name, or null for the short class name. */
	String tableName;
	/**
	 * Arrays start empty rather than null, so loops and length checks need no null test.
	 */
	String[] interfaceNames = TypeUtil.EMPTY_STRINGS;
	int category;
	int flags;
	Boolean cacheable;
	long versionCrc;
	/** The declared id class, or null. */
	String idClassName;
	MemberDef[] members = MemberDef.EMPTY;
	IndexDef[] indexes = IndexDef.EMPTY;
	FetchGroup[] generators = FetchGroup.EMPTY;
	TypeDef superTypeDef;

	TypeDef(String name, int category) {
		this.name = name;
		this.category = category;
	}

	/**
	 * Reads a definition written by write.
	 */
	public TypeDef(SchemaReader r) {
		// Fields are read in exactly the order that write writes them. A change to either method
		// must be made to both, or stored schema records will no longer read.
		name = r.readString();
		superTypeName = r.readString();
		tableName = r.readString();
		interfaceNames = IndexDef.toStrings(r.readArray());
		category = r.readByte();
		flags = r.readInt();
		int c = r.readByte();
		// This is a three-state byte: 0 null (inherited), 1 false, 2 true, matching write.
		cacheable = c == 0 ? null : c == 2;
		versionCrc = r.readLong();
		idClassName = r.readString();
		// Each count is a packed int that sizes the array before its elements are read.
		members = new MemberDef[r.readPackedInt()];
		for (int i = 0; i < members.length; i++) {
			members[i] = new MemberDef(r);
		}
		indexes = new IndexDef[r.readPackedInt()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = new IndexDef(r);
		}
		generators = FetchGroup.readAll(r);
	}

	public void write(SchemaWriter w, boolean withSlots) {
		w.writeString(name);
		w.writeString(superTypeName);
		w.writeString(tableName);
		w.writeArray(interfaceNames);
		w.writeByte(category);
		w.writeInt(flags);
		w.writeByte(cacheable == null ? 0 : cacheable ? 2 : 1);
		w.writeLong(versionCrc);
		w.writeString(idClassName);
		w.writePackedInt(members.length);
		for (MemberDef m : members) {
			m.write(w);
		}
		w.writePackedInt(indexes.length);
		for (IndexDef ix : indexes) {
			ix.write(w);
		}
		// Only the generators depend on withSlots.
		SerializableDef.writeAll(generators, w, withSlots);
	}

	/**
	 * Returns the variant of a class CRC that marks an enhanced class.
	 */
	public static long adjustCrc(long crc) {
		// Rotating keeps all 64 bits, and the result is deterministic. For example, a crc of 1
		// rotates to 2 and then XORs to 0x5DEECE66F.
		return Long.rotateLeft(crc, 1) ^ 0x5DEECE66DL;
	}

	public String getName() {
		return name;
	}

	public String getSuperTypeName() {
		return superTypeName;
	}

	public String getTableName() {
		return tableName;
	}

	public String[] getInterfaceNames() {
		return interfaceNames;
	}

	public boolean hasVersionCrc() {
		// A CRC of zero counts as no CRC.
		return versionCrc != 0;
	}

	public long getVersionCrc() {
		return versionCrc;
	}

	public boolean hasCustomStructure() {
		return (flags & CUSTOM_STRUCTURE) != 0;
	}

	public boolean hasCustomKey() {
		return (flags & CUSTOM_KEY) != 0;
	}

	/**
	 * Tells whether the class is mapped as an entity or embeddable (even a user collection class).
	 */
	public boolean isMappedClass() {
		// Only categories 4 and 5 count. A mapped superclass shares category 4 and is told apart
		// only by the MAPPED_SUPERCLASS flag.
		return category == 4 || category == 5;
	}

	public boolean isMappedSuperclass() {
		return (flags & MAPPED_SUPERCLASS) != 0;
	}

	public boolean isIndexless() {
		return indexes.length == 0;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Returns the cacheable flag, or null when it is inherited.
	 */
	public Boolean getFlag() {
		return cacheable;
	}

	public MemberDef[] getMembers() {
		return members;
	}

	public IndexDef[] getIndexes() {
		return indexes;
	}

	public FetchGroup[] getGenerators() {
		return generators;
	}

	/**
	 * Compares a stored definition with the current class: records each member whose declared
	 * type changed (member name to new type name) and tells whether any did.
	 */
	public boolean checkChanges(Configuration config, FastHashMap changed) {
		Class c;
		try {
			// The class is loaded without initialization, so its static initializers do not run. A
			// class that cannot be loaded reports no change.
			c = Class.forName(name, false, TypeUtil.getContextClassLoader2());
		} catch (Throwable e) {
			return false;
		}
		for (MemberDef m : members) {
			try {
				Field f = c.getDeclaredField(m.name);
				// Types are compared by class name. Only fields declared on this class are
				// checked, not inherited ones.
				if (!f.getType().getName().equals(m.typeName)) {
					changed.put(m.name, f.getType().getName());
				}
			} catch (NoSuchFieldException e) {
				// A removed field is read through the old version by name
			}
		}
		// This is logged only when the type logger accepts level 200.
		if (!changed.isEmpty() && config.getLogger("type").isLoggable(200)) {
			config.getLogger("type").logText("Changed field types of " + name + ": " + changed);
		}
		// The result reflects the whole map, so entries that were already in changed before the
		// call also make it true.
		return !changed.isEmpty();
	}

	public void setSuperTypeDef(TypeDef superTypeDef) {
		this.superTypeDef = superTypeDef;
	}

	public LogNode describe() {
		LogNode node = new LogNode("typeDef").add("name", name).add("category", category).add("crc", versionCrc);
		for (MemberDef m : members) {
			node.addChild("member").add("def", m);
		}
		return node;
	}

	public ExplainNode explain() {
		ExplainNode node = new ExplainNode("Type-Def", name, new ExplainNode("Category", category),
				new ExplainNode("Super-Type", superTypeName), new ExplainNode("CRC", versionCrc));
		return node.addAll("Members", members);
	}

	@Override
	public String toString() {
		return name;
	}
}
