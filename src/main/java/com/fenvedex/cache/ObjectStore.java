package com.fenvedex.cache;

import com.fenvedex.o.SchemaUnit;
import com.fenvedex.spi.OType;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * The type repository of a database: maps classes, names and ids to types, creates the
 * built-in types and, through a type session, the types of user classes, and keeps the schema
 * in the storage.
 */
public final class ObjectStore {

	/**
	 * Accepts any enum value for an enum field.
	 */
	public static boolean lenientEnums = Boolean.getBoolean("com.fenvedex.temp.lenient-enums");

	/**
	 * The number of type records in the stored schema.
	 */
	int typeCount;

	final Storage storage;
	final ClassLoader loader;
	final SchemaCatalog catalog;
	final SchemaUnit unit;
	final ErrorHandler errorHandler;
	final boolean readOnly;
	final TypeIndex typeIndex = new TypeIndex();
	final HashMap<String, BaseType> byName = new HashMap<>();
	final HashMap<Class, OType> byClass = new HashMap<>();
	/** The types of sorted collections and maps by class and comparator class. */
	final HashMap<String, OType> bySorting = new HashMap<>();
	final FastHashMap generators = new FastHashMap(16, 0.75f);
	final HashMap<Class, Boolean> reported = new HashMap<>();
	final EntityType objectType;
	/** The schema session in progress, or null. */
	TypeSession session;
	/** The global metadata last read from the stored schema, or null. */
	GlobalMetadata storedMetadata;
	/** Counts the changes of the types, for caches built from them. */
	int version;

	public ObjectStore(Storage storage, ClassLoader loader, SchemaCatalog catalog, SchemaUnit unit, ObjectStore base,
			ErrorHandler errorHandler, boolean readOnly) {
		this.storage = storage;
		this.loader = loader;
		this.catalog = catalog;
		this.unit = unit;
		this.errorHandler = errorHandler;
		this.readOnly = readOnly;
		// Built-in types are registered first. The object type follows, and the stored user types
		// are loaded last.
		SystemType.registerAll(this);
		objectType = new EntityType(this);
		// The id -1 keeps the object type out of every check on positive ids, such as getTypes,
		// clear and removeType.
		objectType.id = -1;
		addType(objectType);
		loadTypes(null);
	}

	/**
	 * Creates a fresh store over the same storage, loading the schema anew (read only).
	 */
	public ObjectStore(ObjectStore other) {
		// A store made from another is always read only, and so restricted and not writing schema
		// records.
		this(other.storage, other.loader, other.catalog, other.unit, other, other.errorHandler, true);
	}

	public Configuration getConfig() {
		return catalog.config;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public Storage getSchemaStore() {
		return storage;
	}

	public Storage getAllocator() {
		return storage;
	}

	public SchemaCatalog getSchemaCatalog() {
		return catalog;
	}

	public TypeIndex getTypeIndex() {
		return typeIndex;
	}

	public FastHashMap getGenerators() {
		return generators;
	}

	public int getVersion() {
		return version;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Tells whether classes are not inspected for enhancement (a read-only copy of the schema).
	 */
	public boolean isRestricted() {
		return readOnly;
	}

	/**
	 * Tells whether schema records are written by the schema session of the store.
	 */
	public boolean isCompressed() {
		return !readOnly;
	}

	public boolean isSerializationEnabled() {
		// Enabled unless the property is "false" in any case; a missing property counts as
		// enabled.
		return !"false".equalsIgnoreCase(String.valueOf(getConfig().getProperty("com.fenvedex.serialization")));
	}

	/**
	 * Tells whether arrays are untracked: without enhancement an array's changes are found only by
	 * comparing its content at flush.
	 */
	public boolean isArrayUntrackable() {
		// True unless the property is "false" in any case; a missing property counts as true.
		return !"false".equalsIgnoreCase(String.valueOf(getConfig().getProperty("com.fenvedex.temp.array-untrackable")));
	}

	public EntityType getObjectType() {
		return objectType;
	}

	/**
	 * Returns the type of a class, creating it when needed.
	 */
	public synchronized OType getType(Class c) {
		OType t = byClass.get(c);
		if (t != null) {
			return t;
		}
		// All Calendar subclasses share the Calendar type.
		if (Calendar.class.isAssignableFrom(c)) {
			return byClass.get(Calendar.class);
		}
		// Enum constants with bodies are subclasses of their enum and get the enum's type.
		if (c.isEnum() == false && c.getSuperclass() != null && c.getSuperclass().isEnum()) {
			return getType(c.getSuperclass());
		}
		boolean user = TypeUtil.isUserClassName(c.getName());
		// For system classes that are not arrays: collections and maps resolve through an
		// instantiable implementation, and other interfaces and abstract classes fall back to the
		// object type.
		if (!user && !c.isArray()) {
			if (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)) {
				Class impl = implOf(c);
				if (impl != c) {
					t = getType(impl);
					// The requested class is cached too, so its next lookup skips implOf.
					byClass.put(c, t);
					return t;
				}
			} else if (c.isInterface() || TypeUtil.isAbstract(c)) {
				return objectType;
			}
		}
		BaseType stored = byName.get(c.getName());
		// A stored type is reused when it has a positive id and is bound to this class or to no
		// class yet.
		if (stored != null && stored.id > 0 && (stored.sysType == null || stored.sysType == c)) {
			return stored;
		}
		// The same name bound to a different Class object means the class comes from another
		// loader.
		if (stored != null && stored.sysType != null && user) { // a stored type has its one class
			throw Messages.INVALID_ARGUMENT.create(c.getName() + " of another class loader", "this database");
		}
		// Inside a running session the class is typed by that session instead of starting another.
		t = session != null ? session.typeOf(c) : runSession(c);
		// The putIfAbsent keeps a mapping the session already made.
		byClass.putIfAbsent(c, t);
		return t;
	}

	/**
	 * Returns an instantiable implementation class of a system collection or map class.
	 */
	static Class implOf(Class c) {
		// A public concrete class with a public no-arg constructor is used as it is.
		if (Modifier.isPublic(c.getModifiers()) && !c.isInterface() && !TypeUtil.isAbstract(c)) {
			try {
				c.getConstructor();
				return c;
			} catch (NoSuchMethodException e) {
				// use a standard implementation
			}
		}
		// Otherwise the nearest standard interface is chosen, with List by default. Interfaces and
		// abstract classes go to toImplClass unchanged.
		Class i = c.isInterface() || TypeUtil.isAbstract(c) ? c
				: Map.class.isAssignableFrom(c) ? (SortedMap.class.isAssignableFrom(c) ? SortedMap.class : Map.class)
				: SortedSet.class.isAssignableFrom(c) ? SortedSet.class : Set.class.isAssignableFrom(c) ? Set.class
				: Queue.class.isAssignableFrom(c) ? Queue.class : List.class;
		return ClassUtil.toImplClass(i);
	}

	/**
	 * Returns the type of an object's class, creating it when needed.
	 */
	public OType getTypeOf(Object o) {
		TypeHints hints = TypeHints.getHints(o);
		// Hints count only for classes that are not user classes.
		if (hints != null && !TypeUtil.isUserClassName(o.getClass().getName())) {
			return getSortedType(o, hints.getComparator());
		}
		// Enum constants resolve by their declaring class, and proxies by the class they proxy.
		return getType(o instanceof Enum ? ((Enum) o).getDeclaringClass()
				: o instanceof ProxyValue ? ((ProxyValue) o).getProxiedClass() : o.getClass());
	}

	/**
	 * Returns the type of a sorted collection or map with its comparator, creating it when needed.
	 */
	synchronized OType getSortedType(Object o, java.util.Comparator comparator) {
		// The type is keyed by collection class and comparator class, so all comparators of one
		// class share a type.
		String name = o.getClass().getName() + "#" + comparator.getClass().getName();
		OType t = bySorting.get(name);
		if (t == null) {
			// When several stored types match, the last one found is used.
			for (Object v : typeIndex.values()) {
				if (v instanceof ValueType && ((ValueType) v).sysType == o.getClass()
						&& ((ValueType) v).getComparator() != null
						&& ((ValueType) v).getComparator().getClass() == comparator.getClass()) {
					t = (OType) v;
				}
			}
			if (t == null) {
				t = session != null ? session.typeOf(o) : runSession(o);
			}
			bySorting.put(name, t);
		}
		return t;
	}

	/**
	 * Returns the user type of an object, or null.
	 */
	public EntityType getEntityTypeOf(Object o) {
		OType t = getTypeOf(o);
		return t instanceof EntityType ? (EntityType) t : null;
	}

	public OType getTypeById(int id) {
		return (OType) typeIndex.get(id);
	}

	public OType getTypeByName(String name) {
		if (name == null) {
			return null;
		}
		synchronized (this) {
			BaseType t = byName.get(name);
			if (t != null) {
				return t;
			}
		}
		Class c = loadClass(name);
		return c != null ? getType(c) : null;
	}

	/**
	 * Returns the class of a type id.
	 */
	public Class getClassById(int id) {
		OType t = getTypeById(id);
		if (t == null) {
			return null;
		}
		if (t.getSysType() == null) {
			t.initSysType();
		}
		return t.getSysType();
	}

	/**
	 * Returns the types of a kind mask: 1 entities, 2 mapped superclasses, 4 embeddables.
	 */
	public EntityType[] getTypes(int mask) {
		ArrayListSet<EntityType> list = new ArrayListSet<>(8);
		Object[] all = typeIndex.values();
		// Sorting by id gives a stable result order.
		Arrays.sort(all, (a, b) -> Integer.compare(((BaseType) a).id, ((BaseType) b).id));
		for (Object o : all) {
			if (o instanceof EntityType && ((EntityType) o).id > 0) {
				EntityType t = (EntityType) o;
				// Kind 0 covers user types that are neither entities nor embeddable, which no mask
				// selects.
				int kind = t.isEmbeddable() ? 4 : !t.isEntity() ? 0
						: t.getTypeDef().isMappedSuperclass() ? 2 : 1;
				if ((kind & mask) != 0) {
					list.add(t);
				}
			}
		}
		return list.toArray(new EntityType[list.size()]);
	}

	/**
	 * Returns the entity type whose id class is the given class; with force set, the type of
	 * the class itself when no such entity type exists.
	 */
	public OType resolveType(Class cls, boolean force) {
		for (EntityType t : getTypes(1)) {
			if (t.getFieldSet() != null && t.getFieldSet().getCustomKey() == cls) {
				return t;
			}
		}
		// Without force, only a type already cached for the class is returned, else null.
		return force ? getType(cls) : byClass.get(cls);
	}

	/**
	 * Tells whether a type is the given super type or one of its subtypes.
	 */
	public boolean includesType(int superTypeId, int typeId) {
		// The walk goes up the supertypes and stops at the first type that is not an entity type,
		// or at the object type.
		for (OType t = getTypeById(typeId); t instanceof EntityType; t = ((EntityType) t).getSuperType()) {
			if (t.getId() == superTypeId) {
				return true;
			}
			if (((EntityType) t).isObject()) {
				break;
			}
		}
		return false;
	}

	public synchronized void addType(BaseType type) {
		typeIndex.put(type.id, type);
		if (type.getName() != null) {
			byName.put(type.getName(), type);
		}
		// An entity type always takes its class. Other types take it only when the class has no
		// type yet.
		if (type.sysType != null && (type instanceof EntityType || !byClass.containsKey(type.sysType))) {
			byClass.put(type.sysType, type);
		}
		// Each change raises the version, so caches built from the types can tell they are stale.
		version++;
	}

	/**
	 * Makes a type read from the schema the type of its class.
	 */
	public synchronized void registerType(EntityType type) {
		if (type.getSysType() != null) {
			byClass.put(type.getSysType(), type);
		}
		type.initIdentity();
		version++;
	}

	/**
	 * Registers a class: creates its type, and writes it to the schema when it is new.
	 */
	public void registerClass(Class cls) {
		getType(cls);
	}

	public synchronized void removeType(String className) {
		// A type without a positive id is dropped from the name map only.
		BaseType t = byName.remove(className);
		if (t != null && t.id > 0) {
			typeIndex.remove(t.id);
			if (t.sysType != null) {
				byClass.remove(t.sysType);
			}
			version++;
		}
	}

	/**
	 * Loads the stored types that are new since the last load.
	 */
	public void loadTypes(SchemaSource source) {
		// A session with no class only reads the new stored types and writes the schema.
		runSession(null);
	}

	/**
	 * Drops the user types, which a reload reads anew.
	 */
	public synchronized void clear() {
		for (Object o : typeIndex.values()) {
			if (((BaseType) o).id > 0) {
				typeIndex.remove(((BaseType) o).id);
			}
		}
		// Only user types (positive ids) are dropped; built-in types and the object type stay.
		byName.values().removeIf(t -> t.id > 0);
		byClass.values().removeIf(t -> t.getId() > 0);
		bySorting.clear();
		generators.clear();
		version++;
	}

	public void reload(boolean force, SchemaSource source, TypeSession session, Class[] classes) {
		loadTypes(source);
		if (classes != null) {
			for (Class c : classes) {
				registerClass(c);
			}
		}
	}

	/**
	 * Runs a schema session: reads the stored types that are new, creates the type of a class
	 * when it is given, and writes the new types to the schema.
	 */
	synchronized OType runSession(Object c) {
		// A nested call made while a session runs uses that session. With no class there is
		// nothing more to do.
		if (session != null) {
			return c != null ? session.typeOf(c) : null;
		}
		SchemaSource source = storage.startBackup(0);
		TypeSession s = new TypeSession(this, source);
		session = s;
		boolean released = false;
		try {
			s.createTypes();
			// A class already typed by createTypes is not created again.
			OType t = c instanceof Class ? byClass.get(c) : null;
			if (c != null && t == null) {
				t = s.typeOf(c);
			}
			s.resolveTypes();
			// This is set before commitSchema, so the catch releases the backup only when reading,
			// creating or resolving types failed.
			released = true;
			s.commitSchema(!readOnly);
			if (s.states != null) {
				storedMetadata = s.states;
			}
			return t;
		} catch (RuntimeException e) {
			if (!released) {
				storage.releaseBackup(source.getVersion(), false);
			}
			throw e;
		} finally {
			// The session is cleared and the types are completed even when the session fails.
			session = null;
			afterSession();
		}
	}

	/**
	 * Completes the types after a schema session: classes, identities, callbacks and the type
	 * ids of the extents of types with their subtypes.
	 */
	void afterSession() {
		ArrayListSet<EntityType> types = new ArrayListSet<>(16);
		for (Object o : typeIndex.values()) {
			if (o instanceof EntityType && ((EntityType) o).id > 0) {
				EntityType t = (EntityType) o;
				types.add(t);
				if (t.getSysType() != null && t.getFieldSet() != null) {
					// A class already mapped to a type keeps that mapping.
					byClass.putIfAbsent(t.getSysType(), t);
					t.initIdentity();
					t.initAccessor();
				}
			}
		}
		IntArrayList all = new IntArrayList(types.size());
		for (int i = 0; i < types.size(); i++) {
			EntityType t = types.get(i);
			IntArrayList ids = new IntArrayList(4);
			for (int j = 0; j < types.size(); j++) {
				// A type's ids list every entity type that is it or one of its subtypes, including
				// itself when it is an entity.
				if (types.get(j).isEntity() && includesType(t.id, types.get(j).id)) {
					ids.add(types.get(j).id);
				}
			}
			t.setTypeIds(ids.toArray());
			if (t.isEntity()) {
				all.add(t.id);
			}
		}
		// The object type's extent is every entity type.
		objectType.setTypeIds(all.toArray());
		new PrimaryKeyChecker(this).checkPrimaryKeys();
	}

	/**
	 * Loads a class by name, or returns null when it is missing.
	 */
	public Class loadClass(String name) {
		Class c = TypeUtil.primitiveClassNamed(name);
		if (c != null) {
			return c;
		}
		// The context loader is tried before the store's own. With false as the second argument,
		// no static initializer runs, and a LinkageError counts as missing.
		for (ClassLoader l : new ClassLoader[] { TypeUtil.getContextClassLoader2(), loader }) {
			try {
				return Class.forName(name, false, l);
			} catch (ClassNotFoundException | LinkageError e) {
				// try the next loader
			}
		}
		return null;
	}

	/**
	 * Returns the class that instances of an abstract class are created with: the class itself,
	 * since stored objects are always of concrete classes.
	 */
	public Class getImplementationClass(Class abstractClass, TypeDef typeDef) {
		return abstractClass;
	}

	public synchronized void reportNotEnhanced(Class cls) {
		// Each class is reported at most once per store.
		if (reported.put(cls, Boolean.TRUE) == null) {
			Logger log = getConfig().getLogger("type.user");
			if (log.isLoggable(200)) {
				log.logText("Class " + cls.getName() + " is not enhanced; its fields are accessed by reflection");
			}
		}
	}

	/**
	 * Creates the id sequence of a type, kept in a header slot (allocated by the schema session
	 * when slotIx is not positive).
	 */
	public synchronized Generator createIdentitySeq(EntityType type, int slotIx, long initialValue) {
		Generator g = new Generator(this, type.getName(), slotIx, initialValue, 1L);
		// The generator is registered under the type's name, replacing any generator already under
		// that name.
		generators.put(type.getName(), g);
		return g;
	}

	/**
	 * Returns the generator of a name, or null. A sequence that a class declares is also found by
	 * its name qualified with the package of the class (as JDO names it).
	 */
	public synchronized Generator getGenerator(String name) {
		Generator g = (Generator) generators.get(name);
		int dot = name.lastIndexOf('.');
		// A qualified name falls back to its simple name, accepted only when a TypeDef that owns
		// the generator lives in the same package. For example, "a.b.Seq" matches a generator
		// "Seq" declared by class "a.b.Item". Without a TypeDef the owner is empty, so the match
		// is rejected.
		if (g == null && dot > 0) {
			g = (Generator) generators.get(name.substring(dot + 1));
			String owner = g != null && g.getCustomValue() instanceof TypeDef ? ((TypeDef) g.getCustomValue()).getName() : "";
			// The Math.max call gives an empty package for an owner name without a dot.
			if (!name.substring(0, dot).equals(owner.substring(0, Math.max(owner.lastIndexOf('.'), 0)))) {
				g = null;
			}
		}
		return g;
	}

	/**
	 * Returns the named query of a name, from the classes known to the catalog or the stored
	 * schema: with a class name, the one that the class declares, else one that no class declares.
	 */
	public QueryDef getQueryDef(String name, String className) {
		QueryDef unscoped = null;
		// The catalog's metadata is searched before the stored metadata, so its query wins for the
		// same name.
		for (GlobalMetadata md : new GlobalMetadata[] { catalog.getGlobalMetadata(), storedMetadata }) {
			if (md != null) {
				for (QueryDef q : md.getQueries()) {
					if (q.getName().equals(name) && (className == null || className.equals(q.getClassName()))) {
						return q;
					}
					// The first query of the name that no class declares is kept, and used only
					// when no scoped match exists.
					unscoped = unscoped == null && q.getName().equals(name) && q.getClassName() == null ? q : unscoped;
				}
			}
		}
		if (unscoped != null) {
			return unscoped;
		}
		// This method never returns null: a missing name throws.
		throw Messages.QUERY_NOT_FOUND.create(name);
	}
}
