package com.fenvedex.cache;

/**
 * The descriptor of a B-tree of a type or an index: one record of the index table. A B-tree id
 * is the page number of its root; the record tree id is the header slot that counts its records
 * (-1 when not counted). Result and lookup trees are optional trees of an index (-1 when none).
 */
public class TypeInfo implements Exportable {

	public static final TypeInfo[] EMPTY_ARRAY = new TypeInfo[0];

	/** The index table itself: index id 0, its B-tree rooted at page 1. */
	public static final TypeInfo ROOT = new TypeInfo(0, "Indexes", 1, true, false, true);

	static {
		// The constructor leaves dataTreeId at -1, and the index table's tree is fixed at page 1,
		// so it is set here.
		ROOT.dataTreeId = 1;
	}

	final int id;
	final String name;
	final int keyLength;
	final boolean unique;
	final boolean compositeKey;
	final boolean persistent;
	int state;
	/**
	 * -1 means there is no such tree.
	 */
	int dataTreeId = -1;
	int recordTreeId = -1;
	int resultTreeId = -1;
	int lookupTreeId = -1;

	public TypeInfo(int id, String name, int keyLength, boolean unique, boolean compositeKey, boolean persistent) {
		this.id = id;
		this.name = name;
		this.keyLength = keyLength;
		this.unique = unique;
		this.compositeKey = compositeKey;
		this.persistent = persistent;
	}

	public static TypeInfo read(ByteReader r) {
		// Arguments are evaluated left to right, so this reads id, name, key length, then the
		// three flags, in write order.
		TypeInfo t = new TypeInfo(r.readCompactInt(), r.readString(), r.readCompactInt(), r.readByte() != 0,
				r.readByte() != 0, r.readByte() != 0);
		t.state = r.readCompactInt();
		t.dataTreeId = r.readCompactInt();
		t.recordTreeId = r.readCompactInt();
		t.resultTreeId = r.readCompactInt();
		t.lookupTreeId = r.readCompactInt();
		return t;
	}

	public void write(ByteWriter w) {
		w.writeCompactInt(id);
		w.writeString(name);
		w.writeCompactInt(keyLength);
		w.writeByte(unique ? 1 : 0);
		w.writeByte(compositeKey ? 1 : 0);
		w.writeByte(persistent ? 1 : 0);
		w.writeCompactInt(state);
		w.writeCompactInt(dataTreeId);
		w.writeCompactInt(recordTreeId);
		w.writeCompactInt(resultTreeId);
		w.writeCompactInt(lookupTreeId);
	}

	/** Tells whether an index id is of a system tree (index table, schema, objects, names, events). */
	public static boolean isSystem(int indexId) {
		// Zero and every negative id are system trees.
		return indexId <= 0;
	}

	public int getIndexId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean hasCompositeKey() {
		return compositeKey;
	}

	public int getDataTreeId() {
		return dataTreeId;
	}

	public int getRecordTreeId() {
		return recordTreeId;
	}

	public int getResultTreeId() {
		return resultTreeId;
	}

	public int getLookupTreeId() {
		return lookupTreeId;
	}

	/** Sets the B-tree and the record counter slot of a new descriptor. */
	public void setTrees(int dataTreeId, int recordTreeId) {
		this.dataTreeId = dataTreeId;
		this.recordTreeId = recordTreeId;
	}

	/** Takes the trees of the stored descriptor that this one replaces. */
	public void copyHeader(TypeInfo other) {
		// All four tree ids are taken, including the result and lookup trees, so the replacement
		// does not reset them to -1.
		dataTreeId = other.dataTreeId;
		recordTreeId = other.recordTreeId;
		resultTreeId = other.resultTreeId;
		lookupTreeId = other.lookupTreeId;
	}

	/** Sets the state: 0 in use, -1 dropped (its record is deleted when written). */
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	@Override
	public ExplainNode export() {
		return new ExplainNode(name, id, new ExplainNode("B-Tree", dataTreeId),
				new ExplainNode("Record Counter", recordTreeId));
	}

	@Override
	public String toString() {
		return name + "(" + id + ")";
	}
}
