package com.fenvedex.cache;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

/**
 * Reads entity records and the values in them, the reader twin of {@link ValueWriter}. References
 * to entities become the managed objects of the reader's context.
 */
public final class TypeReader extends OReader {

	final ObjectStore store;
	/** The context that resolves references, or null to read them as ObjectRef values. */
	final DatabaseContext context;
	/** The inline objects read so far, in the order back references (tag 107) count them. */
	final ArrayListSet<Object> stack = new ArrayListSet<>(4);
	/** The entry of the object whose record is read, or null. */
	Tracker owner;
	boolean untrackable;
	int failures;

	public TypeReader(ObjectStore store) {
		this.store = store;
		this.context = null;
	}

	TypeReader(DatabaseContext context) {
		this.store = context.getObjectStore();
		this.context = context;
	}

	/**
	 * Starts reading a record.
	 */
	void start(byte[] bytes, Tracker owner) {
		// Position and stack restart with each record, because back references count from the
		// record's start and objects of the previous record must not be reachable.
		reset(bytes, 0);
		stack.clear();
		this.owner = owner;
		untrackable = false;
	}

	/**
	 * Reads the compact long that follows a marker byte; marker 0 stands for 1.
	 */
	public long readCompactLong(int marker) {
		// Marker 0 reads nothing and yields 1. Any other marker reads one compact long, and the
		// marker's own value is not used.
		return marker == 0 ? 1L : readCompactLong();
	}

	@Override
	public Object readElement() {
		// This peeks at the tag without advancing. Value.read consumes the tag itself, while the
		// other branches skip it with pos++.
		int tag = buf[pos] & 0xFF;
		switch (tag) {
		case 103:
		case 104:
			pos++;
			// Tag 103 carries a one-byte type id and 104 a short one. An unknown id gives null.
			OType t = store.getTypeById(tag == 103 ? readByte() : readShort());
			return t != null ? t.newInstance() : null;
		case 105:
			pos++;
			return readInt();
		case 107:
			pos++;
			// This indexes the objects added by addEmbeddedToStack in this record.
			return stack.get(readPackedInt());
		case 255:
			pos++;
			// n includes the following byte, which is skipped, so n - 1 bytes are deserialized.
			int n = readPackedInt();
			readByte();
			return deserialize(readBytes(n - 1));
		default:
			if (tag >= 192) {
				pos++;
				// Tags 192-253 hold the length themselves, for example 200 gives 8 bytes. Tag 254
				// is followed by a four-byte length, and the length covers the type id too.
				int len = tag == 254 ? readInt() : tag - 192;
				int end = pos + len;
				OType type = store.getTypeById(readCompactInt());
				if (type == null) {
					// Jumping to end skips an unknown type's content and keeps the reader aligned
					// on the next element.
					pos = end;
					addFailurePoint();
					return null;
				}
				Object o = type.readStrictly(this);
				// This also skips any bytes that readStrictly left unread.
				pos = end;
				return o;
			}
			return toObject(Value.read(this));
		}
	}

	/**
	 * Returns the Java object of a plain value: entities for references, classes for type ids and
	 * enum constants for enum values.
	 */
	Object toObject(Value v) {
		if (v instanceof ObjectRef) {
			// Without a context, references stay ObjectRef values.
			return context != null ? context.getObject((ObjectRef) v) : v;
		} else if (v instanceof TypeIdValue) {
			return store.getClassById(((TypeIdValue) v).getValue());
		} else if (v instanceof EnumNameValue || v instanceof EnumOrdinalValue) {
			int typeId = v instanceof EnumNameValue ? ((EnumNameValue) v).getTypeId() : ((EnumOrdinalValue) v).getTypeId();
			Class c = store.getClassById(typeId);
			// An unknown type id, or a class that is no longer an enum, is recorded as a failure
			// and reads as null.
			if (c == null || !c.isEnum()) {
				addFailurePoint();
				return null;
			}
			if (v instanceof EnumOrdinalValue) {
				Object[] constants = c.getEnumConstants();
				int ordinal = ((EnumOrdinalValue) v).ordinal;
				// An ordinal past the last constant reads null without recording a failure.
				return ordinal < constants.length ? constants[ordinal] : null;
			}
			try {
				return Enum.valueOf(c, ((EnumNameValue) v).name);
			} catch (IllegalArgumentException e) {
				addFailurePoint();
				return null;
			}
		}
		// Value.read returns null for an unknown tag, and that null passes through here.
		return v == null ? null : v.toObject();
	}

	/**
	 * Leaves the filling of a container to the context when its elements refer to objects whose
	 * load is still pending; returns false when it is to be filled now (as a container of other
	 * values is, so that it may still be converted to the type of its field).
	 */
	boolean defer(Object container, Object[] data) {
		if (context != null) {
			for (Object e : data) {
				// A single element tracked in context.entries is enough to defer the whole
				// container.
				if (e != null && context.entries.get(e) != null) {
					return context.deferFill(container, data);
				}
			}
		}
		return false;
	}

	@Override
	public void setUntrackable() {
		untrackable = true;
	}

	@Override
	public void addEmbeddedToStack(Object embedded) {
		stack.add(embedded);
	}

	@Override
	public Tracker getOwnerTracker() {
		return owner;
	}

	@Override
	public FieldMapping getOwnerMember() {
		return null;
	}

	@Override
	public boolean isDependentMember() {
		return false;
	}

	@Override
	public void addFailurePoint() {
		failures++;
		Logger log = store.getConfig().getLogger("type");
		if (log.isLoggable(200)) {
			log.logText("Value at position " + pos + " does not fit its field");
		}
	}
}
