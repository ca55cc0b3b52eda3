package com.fenvedex.cache;

import com.fenvedex.OID;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The field set of a type: its own and inherited fields, its key and version fields. Reads and
 * writes the fields of instances and turns keys into values.
 */
public final class KeyMapper {

	final EntityType type;
	final UpdateLogic all;
	final UpdateLogic key;
	final UpdateLogic required;
	final UpdateLogic main;
	final UpdateLogic inverse;
	final HashMap<String, FieldMapping> byName = new HashMap<>();
	final FieldMapping version;
	/** True when the stored version of instances is checked at commit (a version field or a JDO @Version). */
	final boolean versioned;
	final Generator identitySeq;
	/** The declared id class, or null. */
	final Class idClass;
	/** True when the key is one embedded id field whose fields make a composite key. */
	final boolean embeddedId;

	/**
	 * Creates the empty field set of the root type.
	 */
	public KeyMapper() {
		type = null;
		// All field lists share UpdateLogic.EMPTY.
		all = key = required = main = inverse = UpdateLogic.EMPTY;
		version = null;
		versioned = false;
		identitySeq = null;
		idClass = null;
		embeddedId = false;
	}

	public KeyMapper(EntityType type, KeyMapper superSet, Generator identitySeq) {
		this.type = type;
		ObjectStore store = type.getObjectStore();
		Class c = type.getSysType();
		ArrayListSet<FieldMapping> list = new ArrayListSet<>(8);
		// Inherited fields come first, so an inherited field keeps the index it has in the
		// supertype.
		list.addAll(superSet.all.mappings);
		for (MemberDef md : type.getTypeDef().getMembers()) {
			if (md.isPersistent()) {
				Field f = md.field;
				// A property gets its getter bound here when the class is known and it has none
				// yet.
				if (md.isMethod() && md.getter == null && c != null) {
					md.bindProperty(c);
				}
				// Falls back to a declared field of the same name; if none, f stays null and the
				// type comes from the getter or is the store's object type.
				if (f == null && c != null) {
					try {
						f = c.getDeclaredField(md.getName());
						f.setAccessible(true);
					} catch (NoSuchFieldException e) {
						f = null;
					}
				}
				// a property is accessed through its getter and setter (its field, if any, gives no type)
				list.add(new FieldMapping(md, f, md.getter != null
						? resolveType(store, md.getter.getReturnType(), md.getter.getGenericReturnType())
						: f != null ? resolveType(store, f.getType(), f.getGenericType()) : store.getObjectType()));
			}
		}
		FieldMapping[] fields = list.toArray(new FieldMapping[list.size()]);
		ArrayListSet<FieldMapping> keys = new ArrayListSet<>(2), req = new ArrayListSet<>(2);
		ArrayListSet<FieldMapping> mains = new ArrayListSet<>(8), invs = new ArrayListSet<>(2);
		FieldMapping ver = null;
		boolean generated = false;
		for (int i = 0; i < fields.length; i++) {
			FieldMapping m = fields[i];
			// Indexes follow the list order, which is also the order write and read use.
			m.index = i;
			if (m.member != null && m.member.is(MemberDef.KEY)) {
				keys.add(m);
				// Counts as generated only when no generator is named; such keys take the identity
				// sequence.
				generated |= m.member.is(MemberDef.GENERATED) && m.member.generator == null;
			}
			if (m.member != null && m.member.is(MemberDef.REQUIRED)) {
				req.add(m);
			}
			// Only the first version field counts, inherited ones before own.
			if (ver == null && m.member != null && m.member.isVersion()) {
				ver = m;
			}
			(m.member != null && m.member.mappedBy != null ? invs : mains).add(m);
			// A later field with the same name replaces an earlier one in name lookup, but both
			// keep their positions.
			byName.put(m.getName(), m);
		}
		all = new UpdateLogic(fields);
		key = new UpdateLogic(keys.toArray(new FieldMapping[keys.size()]));
		required = new UpdateLogic(req.toArray(new FieldMapping[req.size()]));
		main = new UpdateLogic(mains.toArray(new FieldMapping[mains.size()]));
		inverse = new UpdateLogic(invs.toArray(new FieldMapping[invs.size()]));
		version = ver;
		// Versioning is inherited even when this type declares no version field.
		versioned = ver != null || superSet.versioned || (type.getTypeDef().flags & TypeDef.VERSIONED) != 0;
		// Only a single key field marked as embedded id; several plain key fields are not.
		embeddedId = keys.size() == 1 && keys.get(0).member.is(MemberDef.EMBEDDED_ID);
		// The id class is inherited unless this type names its own.
		Class ic = superSet.idClass;
		String icn = type.getTypeDef().idClassName;
		if (icn != null) {
			ic = store.loadClass(icn);
		}
		idClass = ic;
		// A hierarchy shares the id sequence of its root, so keys stay unique across its trees
		if (superSet.identitySeq != null) {
			this.identitySeq = superSet.identitySeq;
		} else if (type.isEntity() && (keys.isEmpty() || generated)) {
			this.identitySeq = identitySeq != null ? identitySeq : store.createIdentitySeq(type, -1, 0L);
		} else {
			// Otherwise the passed sequence is kept, which may be null.
			this.identitySeq = identitySeq;
		}
	}

	/**
	 * Returns the declared type of a field or property: collections and maps with the element
	 * types that their type arguments name.
	 */
	static OType resolveType(ObjectStore store, Class declared, java.lang.reflect.Type generic) {
		OType t = store.getType(declared);
		Class[] args = TypeUtil.getTypeArguments(generic);
		// Only a collection with exactly one and a map with exactly two type arguments get element
		// types; raw declarations keep the plain type.
		if (t instanceof CollectionType && args.length == 1) {
			t = ((CollectionType) t).withElementType(store.getType(args[0]));
		} else if (t instanceof MapType && args.length == 2) {
			t = ((MapType) t).withTypes(store.getType(args[0]), store.getType(args[1]));
		}
		return t;
	}

	/**
	 * Returns all the fields.
	 */
	public UpdateLogic getUpdateLogic() {
		return all;
	}

	/**
	 * Returns the fields that must not be null.
	 */
	public UpdateLogic getRequiredLogic() {
		return required;
	}

	/**
	 * Returns the key fields.
	 */
	public UpdateLogic getKey() {
		return key;
	}

	/**
	 * Returns the fields that are stored with the object.
	 */
	public UpdateLogic getMainList() {
		return main;
	}

	/**
	 * Returns the inverse (mapped-by) fields, which are loaded from the owning side.
	 */
	public UpdateLogic getExtraList() {
		return inverse;
	}

	public Object getCustomKey() {
		// The id class takes precedence, then the embedded id class; null when neither exists.
		return idClass != null ? idClass : embeddedId ? key.mappings[0].getType().getSysType() : null;
	}

	/**
	 * Returns the declared id class, or null.
	 */
	public Class getIdClass() {
		return idClass;
	}

	/**
	 * Returns an instance of the id class (or of the embedded id class) holding a key.
	 */
	public Object createIdentity(Value keyValue, ObjectRegistry registry) {
		// A single key becomes a one-part array, so both branches loop over parts.
		Value[] parts = keyValue instanceof CompositeKeyValue ? ((CompositeKeyValue) keyValue).getValues()
				: new Value[] { keyValue };
		if (embeddedId) {
			EntityType et = (EntityType) key.mappings[0].getType();
			Object id = et.newInstance();
			FieldMapping[] fs = et.getFieldSet().all.mappings;
			// Parts go by position into the embedded class's fields; whichever runs out first ends
			// the loop.
			for (int i = 0; i < fs.length && i < parts.length; i++) {
				fs[i].setValue(id, SystemType.adjust(parts[i].toObject(), fs[i].getJavaClass()));
			}
			return id;
		}
		Object id = TypeUtil.instantiateClass(idClass);
		for (int i = 0; i < key.mappings.length && i < parts.length; i++) {
			try {
				Field f = findField(idClass, key.mappings[i].getName());
				// Each part is converted to the field's class, e.g. a long part into an int field.
				f.set(id, SystemType.adjust(parts[i].toObject(), f.getType()));
			} catch (ReflectiveOperationException e) {
				throw Messages.OBJECT_ID_FAILED.create(e, idClass.getName());
			}
		}
		return id;
	}

	static Field findField(Class c, String name) throws NoSuchFieldException {
		// Walks up the superclasses, so fields inherited by an id class are found.
		for (Class k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	public Generator getIdentitySeq() {
		return identitySeq;
	}

	public int getIdLength() {
		// At least 1: a type without key fields still has one id part.
		return Math.max(key.mappings.length, 1);
	}

	public boolean hasCompositeKey() {
		// An embedded id counts as composite even though it is one key field.
		return key.mappings.length > 1 || embeddedId;
	}

	public FieldMapping getMapping(String name) {
		return byName.get(name);
	}

	public FieldMapping getField(int ix) {
		return all.mappings[ix];
	}

	public FieldMapping getVersionMapping() {
		return version;
	}

	/**
	 * Tells whether the versions of instances are checked at commit: the type has a version field
	 * or is a JDO class with @Version (its version is the stored record version).
	 */
	public boolean isVersioned() {
		return versioned;
	}

	/**
	 * Tells whether the fields cascade the given operation (mode 0 stands for every operation).
	 */
	public boolean matchesMode(int mode) {
		for (FieldMapping m : all.mappings) {
			if (cascades(m, mode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether an operation reaches the values of a field: embedded values always, other
	 * references when the field cascades the operation.
	 */
	static boolean cascades(FieldMapping m, int mode) {
		// mayHoldRefs is required first; then mode 0, a matching cascade bit, or an embeddable
		// value type.
		return m.mayHoldRefs() && (mode == 0 || (m.getCascade() & mode) != 0 || m.getValueType().isEmbeddable());
	}

	public void clear(Object instance) {
		for (FieldMapping m : all.mappings) {
			m.setValue(instance, null);
		}
	}

	public void visitRefs(Object instance, OVisitor visitor, int depth) {
		// The depth argument is used as the cascade mode.
		for (FieldMapping m : all.mappings) {
			if (cascades(m, depth)) {
				Object v = m.getValue(instance);
				if (v != null) {
					visitor.visitReference(v);
				}
			}
		}
	}

	/**
	 * Writes the fields; inverse fields are written as null, their values come from the owning
	 * side.
	 */
	public void write(Object instance, boolean hasDelegate, OWriter writer) {
		for (FieldMapping m : all.mappings) {
			// Flags are set per field and restored after, so one field's flags don't carry into
			// the next.
			int last = writer.setMemberFlags(m.member != null ? m.member.getWriterFlags() : 0);
			// Inverse fields are still written, as null, so positions stay aligned with read.
			writer.writeElement(m.getType(), m.member != null && m.member.mappedBy != null ? null : m.getValue(instance));
			writer.setMemberFlags(last);
		}
	}

	public void read(Object instance, boolean hasDelegate, OReader reader) {
		for (FieldMapping m : all.mappings) {
			// Every field is read, even inverse ones that are not set, to keep the reader in step
			// with write.
			Object v = m.getType().readAndAdjust(reader);
			if (m.member == null || m.member.mappedBy == null) {
				m.setValue(instance, v);
			}
		}
	}

	/**
	 * Returns the value of a key object: a key field value, an id class or embedded id
	 * instance, an array of key parts, or an OID.
	 */
	public Value toValue(Object k) {
		if (k instanceof Value) {
			return (Value) k;
		}
		FieldMapping[] km = key.mappings;
		// Without key fields the key is a long id: an OID gives its object id, a Number its long
		// value.
		if (km.length == 0) {
			if (k instanceof OID) {
				return new SimpleKey(((OID) k).getObjectId());
			}
			return k instanceof Number ? new SimpleKey(((Number) k).longValue()) : Value.of(k);
		}
		if (km.length == 1 && !embeddedId) {
			return keyValue(km[0], k);
		}
		// An array is taken as the key parts already in order.
		if (k instanceof Object[]) {
			return Value.of(k);
		}
		FieldMapping[] parts = embeddedId ? ((EntityType) km[0].getType()).getFieldSet().all.mappings : km;
		Value[] values = new Value[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				// Parts are read by name from the key object's class and superclasses; a missing
				// field is reported as an invalid key.
				values[i] = keyValue(parts[i], findField(k.getClass(), parts[i].getName()).get(k));
			} catch (ReflectiveOperationException e) {
				throw Messages.INVALID_ARGUMENT.create(k, "a primary key of " + type.getName());
			}
		}
		return new CompositeKeyValue(values);
	}

	/**
	 * Returns the key of an instance from its key fields, or null while a key field is unset.
	 */
	Value keyOf(Object instance) {
		FieldMapping[] km = key.mappings;
		// A single key field gives a simple value; null when the field is unset.
		if (km.length == 1 && !embeddedId) {
			Object v = km[0].getValue(instance);
			return v == null ? null : keyValue(km[0], v);
		}
		Object k = embeddedId ? km[0].getValue(instance) : instance;
		if (k == null) {
			return null;
		}
		FieldMapping[] parts = embeddedId ? ((EntityType) km[0].getType()).getFieldSet().all.mappings : km;
		Value[] values = new Value[parts.length];
		for (int i = 0; i < parts.length; i++) {
			Object v = parts[i].getValue(k);
			if (v == null) {
				return null;
			}
			values[i] = keyValue(parts[i], v);
		}
		return new CompositeKeyValue(values);
	}

	/**
	 * Returns the value of a key part, converted to the class of its field.
	 */
	static Value keyValue(FieldMapping m, Object v) {
		Object a = m.getJavaClass() != null ? SystemType.adjust(v, m.getJavaClass()) : v;
		// FAILED means the value can't be converted to the field's class.
		if (a == SystemType.FAILED) {
			throw Messages.INVALID_ARGUMENT.create(v, "the key field " + m.getName());
		}
		return Value.of(a);
	}

	/**
	 * Tells whether keys are generated (object ids, or generated key fields), so that a new
	 * object's key cannot already be stored.
	 */
	boolean isGenerated() {
		// With no key fields the loop doesn't run and the result is true.
		for (FieldMapping m : key.mappings) {
			if (!m.member.is(MemberDef.GENERATED)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Assigns generated values to the unset generated fields (keys and others) of a new instance:
	 * UUID strings or the next values of their generators.
	 */
	void generateKeys(Object instance) {
		for (FieldMapping m : all.mappings) {
			// a field that is not a key is generated when it names its generator (or is a UUID)
			if (m.member != null && m.member.is(MemberDef.GENERATED) && (m.member.generator != null
					|| m.member.is(MemberDef.KEY | MemberDef.UUID_HEX | MemberDef.UUID_STRING))) {
				Object v = m.getValue(instance);
				// Zero counts as unset like null, so an explicit 0 is replaced by a generated
				// value.
				if (v == null || (v instanceof Number && ((Number) v).longValue() == 0)) {
					if (m.member.is(MemberDef.UUID_HEX | MemberDef.UUID_STRING)) {
						m.setValue(instance, uuid(m.member.is(MemberDef.UUID_HEX)));
						continue;
					}
					// The generator is resolved once per mapping and cached on it.
					if (m.generator == null) {
						// A named generator comes from the store; otherwise the type's identity
						// sequence is used.
						m.generator = m.member.generator != null ? type.getObjectStore().getGenerator(m.member.generator) : identitySeq;
						if (m.generator == null) {
							throw Messages.UNRESOLVED_GENERATOR.create("generator '" + m.member.generator + "'", m.getName());
						}
					}
					m.setValue(instance, SystemType.adjust(m.generator.nextValue(), m.getJavaClass()));
				}
			}
		}
	}

	/**
	 * Returns a new random UUID: as 32 hexadecimal digits, or as 16 characters of 8 bits each.
	 */
	static String uuid(boolean hex) {
		java.util.UUID u = java.util.UUID.randomUUID();
		if (hex) {
			// The 36-character UUID text without its four dashes is 32 hex digits.
			return u.toString().replace("-", "");
		}
		char[] chars = new char[16];
		for (int i = 0; i < 16; i++) {
			// Characters 0 to 7 take the bytes of the high long, 8 to 15 those of the low long,
			// high byte first; i=8 shifts by 56, i=15 by 0, so each char is 0 to 255.
			chars[i] = (char) ((i < 8 ? u.getMostSignificantBits() >>> (56 - 8 * i) : u.getLeastSignificantBits() >>> (120 - 8 * i)) & 0xFF);
		}
		return new String(chars);
	}

	public ExplainNode explain() {
		ExplainNode node = new ExplainNode("Fields", all.mappings.length);
		for (FieldMapping m : all.mappings) {
			node.add(new ExplainNode(m.getName(), m.getType().getName()));
		}
		return node;
	}

	public LogNode toLogNode() {
		LogNode node = new LogNode("fields");
		for (FieldMapping m : all.mappings) {
			node.addChild("field").add("name", m.getName()).add("type", m.getType().getName());
		}
		return node;
	}
}
