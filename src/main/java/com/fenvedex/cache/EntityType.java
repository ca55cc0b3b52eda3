/*
 * Describes one persistent class in the store's schema and drives its life cycle. An instance is
 * either built fresh from a TypeDef and linked to its super type and interfaces by name, or read
 * back by readType and linked by id later through resolveRefs. checkSchema walks the hierarchy
 * parents first and decides from type-def flags and version CRCs whether the class changed. It
 * then either runs upgradeType, which may record the previous field layout as a TypeVersion, or
 * enhances and registers the type. enhanceType builds the KeyMapper field set and an optional
 * enhanced delegate, which the record write and read methods use; records carry a leading type
 * version id, so rows written under older layouts are read through oldVersions.
 */
package com.fenvedex.cache;

import com.fenvedex.OID;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.Synthetic;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableUserType;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.jdo.identity.ByteIdentity;
import javax.jdo.identity.CharIdentity;
import javax.jdo.identity.IntIdentity;
import javax.jdo.identity.LongIdentity;
import javax.jdo.identity.ObjectIdentity;
import javax.jdo.identity.ShortIdentity;
import javax.jdo.identity.StringIdentity;

/**
 * Represents a single entity type.
 */

public final class EntityType extends BaseType implements TypeVisitable {

	// For temporary internal use only:
	static final boolean noSchemaUpgrade = Boolean.getBoolean("objectdb.temp.no-schema-upgrade");
	/**
	 * Read once when the class loads; when set, upgradeType searches the recorded versions for one
	 * whose field names match the new layout and reuses its id instead of the new one.
	 */
	static final boolean noSchemaDowngrade = Boolean.getBoolean("objectdb.temp.no-schema-downgrade");

	/**
	 * Shared zero-length array, used as the interface list when a type implements no known entity
	 * interfaces.
	 */
	public static final EntityType[] EMPTY = new EntityType[0];

	/**
	 * Null only for the root object type built by the single-argument constructor; getName and
	 * newLogNode check for that.
	 */
	TypeDef typeDef;
	/**
	 * Kept in the raw form returned by TimeUtil.now; getLastModified converts it to local
	 * milliseconds.
	 */
	long lastModified;
	/**
	 * Id of the current field layout; after an upgrade that records a version it equals
	 * oldVersions.length, unless the downgrade search lowers it.
	 */
	int versionId;
	int reserved;
	/**
	 * Indexed by version id: entry v holds the field layout that records stamped with version v
	 * were written in.
	 */
	TypeVersion[] oldVersions;
	TrackableUserType delegate;
	/**
	 * Filled lazily by newInstance the first time a type without delegate creates an instance.
	 */
	Constructor cachedConstructor;
	int formatVersion = 2;
	/**
	 * Bit 0 is set by checkVersionCrc when the class's compiled CRC matches the adjusted type-def
	 * CRC; isVersionCrcValid tests it and writeSchema persists the whole int.
	 */
	int flags;
	/**
	 * Taken from the type def, or inherited from the super type when the type def returns null.
	 */
	Boolean flag;
	int superTypeId;
	EntityType superType;
	int[] interfaceTypeIds;
	EntityType[] interfaces;
	/**
	 * Both id arrays are set only by setTypeIds; excluding holds just this type's id, including
	 * holds the ids passed in.
	 */
	int[] excludingTypeIds;
	int[] includingTypeIds;
	/**
	 * Both caches are created lazily by getIdentity, one for plain lookups and one for extent
	 * lookups.
	 */
	IdentityCache plainIdentity;
	IdentityCache extendedIdentity;
	KeyMapper fieldSet;
	String[] fieldNames;
	Generator identitySeq;
	Accessor accessor;
	/**
	 * indexSet starts as the EMPTY sentinel, which initIdentity reads as "not yet initialized".
	 */
	IndexDef[] indexes = IndexDef.EMPTY;
	IndexSet indexSet = IndexSet.EMPTY;
	/**
	 * Guards that stop checkSchema and enhanceType from running twice on the same instance,
	 * including along shared ancestors.
	 */
	boolean schemaVisited;
	boolean enhanceVisited;
	/**
	 * 0 means unchanged, 1 means the class must be re-read from the catalog, 2 means the stored
	 * layout changed and a new version must be recorded.
	 */
	int upgradeLevel;
	boolean synthetic;

	//==========================================================================
	// Constructors
	//==========================================================================

	@SuppressWarnings("unchecked")
	public EntityType(ObjectStore store) {
		// Builds the root object type with type code 1; with no TypeDef, getName falls back to the
		// base class name and the accessor starts as NONE, which ends initAccessor recursion.
		super(store, Object.class, 1);
		fieldSet = new KeyMapper();
		typeDef = null;
		lastModified = 0L;
		versionId = 0;
		fieldNames = TypeUtil.EMPTY_STRINGS;
		oldVersions = TypeVersion.EMPTY;
		interfaces = EMPTY;
		indexes = new IndexDef[0];
		accessor = Accessor.NONE;
	}

	/**
	 * Used for a class not yet in the schema; the super type and interfaces are looked up by name,
	 * so they must already be known to the store, otherwise the super type falls back to the
	 * object type.
	 */
	public EntityType(ObjectStore store, TypeDef typeDef, Class type) {
		super(store, type, TypeCodes.getTypeCode(typeDef));
		this.typeDef = typeDef;
		this.lastModified = TimeUtil.now();
		this.versionId = 0;
		this.oldVersions = TypeVersion.EMPTY;
		resolveSuperType();
		resolveInterfaces();
		checkVersionCrc();
	}

	/**
	 * Used only by readType: no class is loaded yet and references stay as ids until resolveRefs;
	 * an identitySlot of 0 means the type has no identity sequence.
	 */
	EntityType(ObjectStore store, TypeDef typeDef, int id, long lastModified, int formatVersion, int flags, int superTypeId, int[] interfaceTypeIds, int identitySlot) {
		super(store, null, TypeCodes.getTypeCode(typeDef));
		this.typeDef = typeDef;
		this.lastModified = lastModified;
		this.formatVersion = formatVersion;
		this.flags = flags;
		this.superTypeId = superTypeId;
		this.interfaceTypeIds = interfaceTypeIds;
		this.identitySeq = (identitySlot != 0) ? this.store.createIdentitySeq(this, identitySlot, 0L) : null;
	}

	/**
	 * Anything that is not an entity type, including an unknown name, makes the store's object
	 * type the super type, so superType is never left null here.
	 */
	void resolveSuperType() {
		String typeName = typeDef.getSuperTypeName();
		OType superType = store.getTypeByName(typeName);
		if (superType instanceof EntityType) {
			this.superType = (EntityType) superType;
		} else {
			this.superType = store.getObjectType();
		}
		this.superTypeId = this.superType.getId();
	}
	
	/**
	 * Interfaces whose lookup throws, or that are unknown or not entity types, are left out.
	 */
	void resolveInterfaces() {
		// The ids array is filled in the same order as the interfaces array, so index i in one
		// matches index i in the other.
		String[] interfNames = typeDef.getInterfaceNames();
		int numInterfs = interfNames.length;
		ArrayListSet typeSet = new ArrayListSet(numInterfs);
		for(int i=0; i<numInterfs; i++) {
			try {
				OType t = store.getTypeByName(interfNames[i]);
				if (t instanceof EntityType) {
					typeSet.add(t);
				}
			} catch (RuntimeException e) {
				// If there is problem with this interface then silently skip it
			}
		}
		
		int numTypes = typeSet.size();
		if (numTypes == 0) {
			this.interfaces = EMPTY;
			this.interfaceTypeIds = TypeUtil.EMPTY_INTS;
		} else {
			this.interfaces = new EntityType[numTypes];
			this.interfaceTypeIds = new int[numTypes];
			for(int i=0; i<numTypes; i++) {
				EntityType et = (EntityType) typeSet.get(i);
				interfaces[i] = et;
				interfaceTypeIds[i] = et.id;
			}
		}
	}
		
	/**
	 * A missing or unreadable __odbVersionCrc field ends in the catch block, so bit 0 of flags
	 * keeps its previous value.
	 */
	void checkVersionCrc() {
		if (this.typeDef.hasVersionCrc()) {
			long expectedCrc = 0;
			long oemCrc = 0;
			long actualCrc = 0;
			try {
				oemCrc = this.typeDef.getVersionCrc();
				expectedCrc = TypeDef.adjustCrc(oemCrc);
				actualCrc = readVersionCrc();
				if (expectedCrc == actualCrc) {
					flags |= 1;
				} else {
					flags &= ~1;
				}
			} catch (Exception e) {
				// Ignore
			}
			// On failure expectedCrc and actualCrc may still hold their initial zeros, so the
			// warning is logged only when the values that were reached differ.
			if (oemWarning && (expectedCrc != actualCrc)) {
				store.getConfig().getLogger().info(this.typeDef.describe() + " " + oemCrc + " " + actualCrc);
			}
		}		
	}
	static final boolean oemWarning = Boolean.getBoolean("objectdb.temp.oem-warning");
	
	//==========================================================================
	// initSysType()
	//==========================================================================

	@Override
	public void initSysType() {
		// Parents are initialized first so their classes are loaded before this one; the null
		// check makes repeated calls cheap, and synthetic stays false if the class cannot be
		// loaded.
		if (sysType == null) {
			superType.initSysType();
			for(EntityType interf: interfaces) {
				interf.initSysType();
			}
			Class cls = store.loadClass(getName());
			instanceType = cls;
			sysType = cls;
			if (sysType != null) {
				synthetic = Synthetic.class.isAssignableFrom(sysType);
			}
		}
	}
	
	//==========================================================================
	// checkSchema
	//==========================================================================

	public void checkSchema(TypeSession session) {
		// The flag is set before recursing so a type reached again through another path returns at
		// once.
		if (schemaVisited) {
			return;
		}
		schemaVisited = true;
		
		if (isObject()) {
			return;
		}
		
		superType.checkSchema(session);
		for(EntityType interf: interfaces) {
			interf.checkSchema(session);
		}
		
		// A changed ancestor forces its descendants to upgrade as well: the level inherited is the
		// highest among the super type and the interfaces.
		upgradeLevel = Math.max(upgradeLevel, superType.upgradeLevel);
		for(EntityType et: interfaces) {
			upgradeLevel = Math.max(upgradeLevel, et.upgradeLevel);
		}

		if (upgradeLevel == 0) {
			// Decide from the schema flags and the version CRCs whether
			// this type has to be upgraded.
			if (Synthetic.class.isAssignableFrom(sysType)) {
				// Don't try to upgrade synthetic type
			} else if (0 != (typeDef.getFlags() & 0x800000)) {
				upgradeLevel = 1;
				
			} else {
				// Compares the CRC compiled into the class (or the catalog CRC when that field is
				// missing) with the stored raw CRC. Equal values with bit 0 set, an adjusted match
				// with bit 0 clear, or no match at all give level 1; other cases keep level 0.
				long crc = getCrcOrFallback(); 
				long oemCrc = typeDef.getVersionCrc();
				if (crc != oemCrc) {
					if (crc == TypeDef.adjustCrc(oemCrc)) {
						if (!isVersionCrcValid()) {
							upgradeLevel = 1;
						}
					} else {
						upgradeLevel = 1;
					}
				} else if (isVersionCrcValid()) {
					upgradeLevel = 1;
				}
			}
		}

		// A failed upgrade, including the error thrown when upgrades are disabled by the system
		// property, reaches the caller as a fatal schema error.
		if (upgradeLevel > 0) {
			// Upgrade failures are rethrown with the type name attached so the caller sees which
			// type failed.
			try {
				upgradeType(sysType, session);
			} catch (RuntimeException e) {
				throw Messages.FATAL_SCHEMA_ERROR.create(e, getName());
			}
		} else {
			// Generators are registered before enhancement because only persistable types own
			// them; registration with the store comes last, after the field set exists.
			if (isPersistable()) {
				session.registerGenerators(typeDef.getGenerators(), typeDef);
			}
			enhanceType(session);
			store.registerType(this);
		}
	}

	/**
	 * Falls back to the schema catalog's CRC for the class when the compiled field cannot be read.
	 */
	long getCrcOrFallback() {
		try {
			return readVersionCrc();
		} catch (Exception e) {
			return store.getSchemaCatalog().getTypeDef(sysType).getVersionCrc();
		}		
	}

	/**
	 * Reads a static long, so no instance is needed; any reflection error propagates to the
	 * caller.
	 */
	long readVersionCrc() throws Exception {
		Field field = sysType.getDeclaredField("__odbVersionCrc");
		field.setAccessible(true);
		return field.getLong(null);
	}
	void upgradeType(Class type, TypeSession session) {
		
		if (noSchemaUpgrade) {
			throw Messages.SCHEMA_UPGRADE_DISABLED.create(this.getName());
		}
		
		// The previous type def and type code are kept so the change can be detected and reported
		// to the session afterwards.
		TypeDef oldTypeDef = typeDef;
		int oldTypeCode = typeCode;

		// Keep super-type latest version
		resolveSuperType();
		// If the super type was already upgraded to level 2 in this pass, its version id was
		// incremented, so one is subtracted to read its pre-upgrade names. Example: super
		// versionId 3 after its upgrade gives 2, and getFieldNamesAt(2) returns the layout it
		// recorded in oldVersions[2].
		int updatedSuperId = superType.getVersionId();
		if (superType.upgradeLevel == 2) {
			updatedSuperId -= 1;
		}
		// Collected before the type def is replaced, so these are the names of the layout being
		// left behind.
		String[] oldFieldNames = collectFieldNames(updatedSuperId);

		// Update type-def (for entity types but not for synthetic types)
		if (!Synthetic.class.isAssignableFrom(sysType)) {
			// Synthetic types keep their stored type def; entity types take the catalog's current
			// definition for the class.
			this.typeDef = store.getSchemaCatalog().getTypeDef(type);
			resolveSuperType();
		}

		// Update cached type-code and store last modified
		setTypeCode(TypeCodes.getTypeCode(typeDef));
		this.lastModified = TimeUtil.now();
		
		resolveInterfaces();
		checkVersionCrc();

		// Update enhanced type
		enhanceType(session);
		
		// First check if type was changed:
		if (upgradeLevel < 2) {
			// Check that the type-code and the field names have not changed
			if (typeCode != oldTypeCode) {
				upgradeLevel = 2;
			} else if (isPersistable()) {
				String[] updatedFieldNames = fieldSet.getUpdateLogic().getFieldNames();
				if (!ObjectHelper.equal(oldFieldNames, updatedFieldNames)) {
					upgradeLevel = 2;
				}
			}
		}

		// Appends the old layout under the current version id and increments it. Example:
		// versionId 2 with two old versions becomes versionId 3 with oldVersions[2] holding the
		// pre-upgrade names.
		if (upgradeLevel == 2) {
			// Record the previous version as an old version
			int oldLength = versionId;
			TypeVersion[] oldOldVersions = oldVersions;
			oldVersions = new TypeVersion[++versionId];
			System.arraycopy(oldOldVersions, 0, oldVersions, 0, oldLength);
			oldVersions[oldLength] = new TypeVersion(this, oldLength, getCategory(), oldFieldNames);
			// If requested to, try to downgrade the version-id
			if (noSchemaDowngrade && this.isPersistable()) {
				String[] typeFieldNames = fieldSet.getUpdateLogic().getFieldNames();
				// Scans from the newest version downwards, so the highest matching version id
				// wins; no match leaves the incremented id in place.
				for (int v = oldVersions.length; --v >=0; ) {
					String[] vFieldNames = oldVersions[v].getFieldNames();
					if (ObjectHelper.equal(vFieldNames, typeFieldNames)) {
						this.versionId = v;
						break;
					}
				}
			}
		}

		// Called on every upgrade path, with the old type def so the session can compare both
		// definitions.
		session.registerType(this, oldTypeDef);
	}
	
	public void enhanceType(TypeSession session) {
		if (enhanceVisited) {
			return;
		}
		enhanceVisited = true;

		if (isObject()) {
			return;
		}
		
		// The super type is enhanced first because the KeyMapper built below extends the super
		// type's field set.
		superType.enhanceType(session);
		
		// Skip super types that are not persistable
		while (!superType.isObject() && !superType.isPersistable()) {
			superType = superType.getSuperType();
		}
		
		for(EntityType interf: interfaces) {
			interf.enhanceType(session);
		}
		
		// Non-persistable types stop here and keep the field set they had before.
		if (!isPersistable()) {
			return;
		}
		
		// An abstract class cannot be instantiated, so instances are created from the
		// implementation class the store supplies.
		if (TypeUtil.isAbstract(sysType)) {
			this.instanceType = store.getImplementationClass(sysType, typeDef);
		}		

		if (!store.isRestricted()) {
			if (TrackableUserType.class.isAssignableFrom(instanceType)) {
				// A delegate is created only when the super type is the object type or has a
				// delegate itself, so enhancement has to be unbroken from the root down.
				if (superType.isObject() || superType.delegate != null) {
					this.delegate = 
						(TrackableUserType) TypeUtil.instantiate(getEnhancedConstructor());
					long oemCrc = typeDef.getVersionCrc();
					long enhCrc = this.delegate.__odbGetVersionCrc(); 
					// The delegate is dropped when its CRC matches neither the raw nor the
					// adjusted type-def CRC, unless the check is disabled by the system property.
					if ((oemCrc != enhCrc) && (TypeDef.adjustCrc(oemCrc) != enhCrc)
							&& !noEnhancementCrcCheck && (typeDef.getVersionCrc() != this.delegate.__odbGetVersionCrc())) {
						this.delegate = null;
						store.getConfig()
						.getLogger("type.user")
						.warning("Enhancement of type " + getName() + " is old and cannot be used (" + oemCrc + ":" + enhCrc + ")");
					}
				}
			}
			// Synthetic types are skipped here
			if (delegate == null && !synthetic) {
				store.reportNotEnhanced(sysType);
			}
		}
			
		this.fieldSet = new KeyMapper(this, this.superType.fieldSet, identitySeq);
		this.fieldNames = collectFieldNames(superType.getVersionId());
		this.identitySeq = fieldSet.getIdentitySeq();
		this.flag = typeDef.getFlag();
		if (flag == null) {
			flag = superType.flag;
		}
	}

	final static boolean noEnhancementCrcCheck = Boolean.getBoolean("objectdb.temp.no-enhancement-crc-check");
	
	/**
	 * Prefers an accessible constructor and otherwise asks TypeUtil for one with its second
	 * argument false.
	 */
	Constructor getEnhancedConstructor() {
		Constructor ct = TypeUtil.findAccessibleConstructor(instanceType);
		if (ct == null) {
			ct = TypeUtil.getConstructor(instanceType, false);
		}
		return ct;
	}
	
	/**
	 * Returns the super type's names at the given version followed by this type's persistent
	 * members in declared order. Example: super layout [a, b] and own persistent member c give [a,
	 * b, c].
	 */
	String[] collectFieldNames(int versionId) {
		ArrayListSet names = new ArrayListSet(8);
		EntityType sot = superType;
		// Same walk as in enhanceType, but on a local variable so superType itself is not changed
		// here.
		while (!sot.isObject() && !sot.isPersistable()) {
			sot = sot.getSuperType();
		}
		String[] superFields = sot.getFieldNamesAt(versionId);
		if (superFields != null) {
			names.addAll(superFields);
		}
		if (isPersistable()) {
			MemberDef[] memberDefs = typeDef.getMembers();
			for(MemberDef md: memberDefs) {
				if (md.isPersistent()) {					
					names.add(md.getName());
				}
			}
		}
		return names.toStringArray();
	}

	//==========================================================================
	// initIdentity()
	//==========================================================================

	public void initIdentity() {
		
		// Non-persistable types and types that already built their index set return at once, so
		// repeated calls are harmless.
		if (!isPersistable() || (indexSet != IndexSet.EMPTY)) {
			// Only persistable types are initialized, and only once
			return;
		}

		ArrayListSet newIndexes = new ArrayListSet(8);

		// The super type is initialized first so inherited indexes take the low positions; own
		// active indexes continue from there. Example: two inherited indexes give the first own
		// index position 2.
		EntityType superIndex = superType;
		if (superIndex != null) {
			superIndex.initIdentity();
			newIndexes.addAll(superIndex.getIndexes());
		}
        IndexDef[] defined = typeDef.getIndexes();
        for (IndexDef index : defined) {
			if (index.isActive()) {
				// setPosition changes the IndexDef itself, so the position is shared by every
				// holder of that definition.
				index.setPosition(newIndexes.size());
				newIndexes.add(index);
			}
		}
		indexes = new IndexDef[newIndexes.size()];
		newIndexes.toArray(indexes);
		indexSet = new IndexSet(this);
	}

	//==========================================================================
	// Getters and setters
	//==========================================================================

	public void setTypeIds(int[] refs) {
		// The object type's excluding list is empty; any other type lists only its own id.
		this.excludingTypeIds = isObject() ? TypeUtil.EMPTY_INTS : new int[] { id };
		this.includingTypeIds = refs;
	}

	public void initAccessor() {
		// Runs once per type while the accessor is null; the super type's accessor is built first
		// so Accessor.create can rely on it.
		if (accessor == null) {
			if (isSynthetic()) {
				// Synthetic records do not have accessors
				accessor = Accessor.NONE;
			} else {
				// Populate the accessor's fields array
				superType.initAccessor();
				accessor = Accessor.create(this);
			}
		}
	}
	
	public TypeDef getTypeDef() {
		return typeDef;
	}
	
	@Override
	public String getName() {
		// Falls back to the base class name only for the root object type, which has no type def.
		if (typeDef != null) {
			return typeDef.getName();
		} else {
			return super.getName();
		}
	}
	
	public String getTableName() {
		// Uses the short class name when the type def names no table.
		String tableName = typeDef.getTableName();
		if (tableName == null) {
			tableName = StringHelper.getShortName(getName()); 
		}
		return tableName;
	}

	final public boolean hasDelegate() {
		return (delegate != null);
	}

	public boolean isInterfaceType() {
		return sysType != null && sysType.isInterface();
	}
	
	@Override
	final public TrackableUserType getDelegate() {
		return delegate;
	}
	
	public boolean isVersionCrcValid() {
		return 0 != (flags & 1);
	}
	
	final public boolean isSynthetic() {
		return synthetic;
	}
	
	public long getLastModified() {
		return TimeUtil.toLocalMillis(lastModified);
	}
	
	public int getVersionId() {
		return versionId;
	}
	
	public TypeVersion[] getOldVersions() {
		return oldVersions;
	}

	public EntityType getSuperType() {
		return superType;
	}

	public EntityType[] getInterfaces() {
		return interfaces;
	}
	
	public int[] getTypeIds(boolean including) {
		return including ? includingTypeIds : excludingTypeIds;
	}
	
	/**
	 * Each cache is built on first request for its kind and reused afterwards.
	 */
	public IdentityCache getIdentity(boolean forExtent) {
		if (forExtent) {
			if (extendedIdentity == null) {
				extendedIdentity = new IdentityCache(id, true, null);
			}
			return extendedIdentity;
		} else {
			if (plainIdentity == null) {
				plainIdentity = new IdentityCache(id, false, null);
			}
			return plainIdentity;
		}
	}
	
	public KeyMapper getFieldSet() {
		return fieldSet;
	}
	
	public String[] getFieldNamesAt(int versionId) {
		// Version ids below the current one come from oldVersions; the current id, or any larger
		// one, returns the live field names.
		if (versionId < this.versionId) {
			return oldVersions[versionId].getFieldNames(); 
		} else {
			return fieldNames;
		}
	}
	
	public Accessor getAccessor() {
		return accessor;
	}

	public boolean hasCustomStructure() {
		// Checks the type def, then recurses up the super chain, stopping at the object type.
		return typeDef.hasCustomStructure() || !superType.isObject() && superType.hasCustomStructure();		
	}
	
	public boolean hasCustomKey() {
		return typeDef.hasCustomKey() || !superType.isObject() && superType.hasCustomKey();
	}

	public Boolean getFlag() {
		return flag;
	}

	public IndexSet getIndexSet() {
		return indexSet;
	}

	public IndexDef[] getIndexes() {
		return indexes;
	}
	
	//==========================================================================
	// Overriding BaseType methods:
	//==========================================================================

	@Override
	public boolean isLoadable() {
		return true;
	}

	@Override
	public int getFlagsMask() {
		return 0;
	}

	@Override
	public int getTypeId() {
		return id;
	}
	
	@Override
	public boolean isIdentityEnabled() {
		return true;
	}
	
	@Override
	public int getIdLength() {
		// Reports a single id component when no field set exists yet.
		return fieldSet == null ? 1 : fieldSet.getIdLength();
	}

	public int getKeyLength() {
		return getIdLength();
	}

	@Override
	public boolean isTrackable() {
		return true;
	}
	
	//==========================================================================
	// writeSchema()
	//==========================================================================

	@Override
	public void writeSchema(SchemaWriter writer) {
		// The field order must match readType exactly, including the reserved bytes: 1 byte, then
		// 3 bytes, then 4 bytes.
		writer.writeByte(0); // reserved
		writer.writeLong(lastModified);
		writer.writeInt(formatVersion);
		writer.writeInt(flags);
		writer.writeInt24(0); // reserved
		writer.writeInt(superTypeId);
		writer.writeInts(interfaceTypeIds);
		typeDef.write(writer, true);
		// Writes 0 when there is no identity sequence, which the reading constructor treats as "no
		// sequence".
		writer.writeInt(identitySeq != null ? identitySeq.getSlotIx() : 0);
		writer.writeInt32(0); // reserved
		writer.writeInt(versionId);
		writer.writeInt(oldVersions.length);
		for (TypeVersion version: oldVersions) {
			version.write(writer);
		}
	}

	//==========================================================================
	// readSchema()
	//==========================================================================

	public static EntityType readType(int id, SchemaReader reader, ObjectStore store) {
		// Mirrors writeSchema; the type is left unlinked, and resolveRefs must run after all types
		// are read.
		reader.skip(1);
		long lastModified = reader.readLong();
		int formatVersion = reader.readInt();
		int flags = reader.readInt();
		reader.skip(3);
		int superTypeId = reader.readInt();
		int[] interfaces = reader.readInts();
		TypeDef typeDef = new TypeDef(reader);
		
		FastHashMap changedTypes = new FastHashMap(17, 0.5f);
		// changedTypes is filled by checkChanges and passed to each TypeVersion read below; with a
		// null store nothing is checked.
		boolean schemaChanged = store != null && typeDef.checkChanges(store.getConfig(), changedTypes);
		
		int identity = reader.readInt();
		reader.skip(4);
		
		EntityType type = new EntityType(store, typeDef, id, lastModified, formatVersion, flags, superTypeId, interfaces, identity);
		// A detected schema change forces a full upgrade, so the next checkSchema records a new
		// version.
		if (schemaChanged) {
			type.upgradeLevel = 2;
		}

		type.versionId = reader.readInt();
		int numVersions = reader.readInt();
		if (numVersions == 0) {
			type.oldVersions = TypeVersion.EMPTY;
		} else {
			TypeVersion[] oldVersions = new TypeVersion[numVersions];
			for(int i=0; i<numVersions; i++) {
				oldVersions[i] = TypeVersion.read(reader, type, i, changedTypes);
			}
			type.oldVersions = oldVersions;
		}
		
		return type;
	}

	public void resolveRefs() {
		// An unknown super type id falls back to the object type; its type def becomes the parent
		// of this type def.
		this.superType = (EntityType) store.getTypeById(superTypeId);
		if (superType == null) {
			this.superType = store.getObjectType();
		}
		typeDef.setSuperTypeDef(superType.getTypeDef());
		int numIntefaces = interfaceTypeIds.length;
		this.interfaces = new EntityType[numIntefaces];
		for(int i=0; i<numIntefaces; i++) {
			this.interfaces[i] = (EntityType) store.getTypeById(interfaceTypeIds[i]);
		}
	}
	
	//==========================================================================
	// newInstance()
	//==========================================================================

	@Override
	public Object newInstance() {
		// Enhanced types build instances through the delegate; otherwise the constructor is found
		// once and cached.
		if (hasDelegate()) {
			return delegate.__odbNewInstance();
		} else {
			if (cachedConstructor == null) {
				cachedConstructor = getEnhancedConstructor();
			}
			try {
				return TypeUtil.instantiate(cachedConstructor);
			} catch (Throwable e) {
				throw Messages.INSTANTIATION_FAILED.create(e, getName());
			}
		}
	}
	
	public void clearInstance(Object instance) {
		// Enhanced instances clear themselves; other instances are cleared field by field through
		// the field set.
		if (instance instanceof TrackableUserType) {
			((TrackableUserType) instance).__odbClear();
		} else {
			fieldSet.clear(instance);
		}
	}
	
	//==========================================================================
	// visitRefs()
	//==========================================================================

	@Override
	public void visitRefs(Object record, OVisitor visitor, int depth) {
		if (fieldSet != null) {
			fieldSet.visitRefs(record, visitor, depth);
		}
	}
	
	//==========================================================================
	// writeVersioned()
	//==========================================================================

	public void writeVersioned(Object record, long storedVersion, ValueWriter storer) {

		// Required fields are checked before anything is written, so a null there throws with the
		// stream untouched.
		if (storer.shouldValidate()) {
			validateFields(record);
		}

		// A stored version of 1 is written as a single 0 byte; any other value as a 1 byte
		// followed by the compact long.
		if (storedVersion != 1L) {
			storer.writeByte(1);
			storer.writeCompactLong(storedVersion);
		} else {
			storer.writeByte(0);
		}

 		storer.writeInt(versionId);

		writeFields(record, storer);
	}

	public void writeFields(Object record, ValueWriter storer) {
 		fieldSet.write(record, hasDelegate(), storer);
	}

	//==========================================================================
	// readVersioned()
	//==========================================================================

	public long readVersioned(Object record, long storedVersion, TypeReader loader) {

		long crc = 0;
		// The header byte is passed to readCompactLong to decode the stored version; fields are
		// read only when it differs from the version the caller already has, and the decoded value
		// is returned either way.
		if (storedVersion != (crc = loader.readCompactLong(loader.readByte()))) {
			int versionId = loader.readInt();
			if (versionId == this.versionId) {
				readFields(record, loader);
			} else {
				// A version id past the known old versions means another store instance recorded
				// newer layouts, so they are copied in before the lookup.
				if (versionId >= oldVersions.length) {
					syncOldVersions();
				}
				oldVersions[versionId].readInto(record, loader);
			}
		}

		return crc;
	}

	//==========================================================================
	// readIntoEntity()
	//==========================================================================

	/*
	 * Reads the stored fields of an entity and creates the instance through
	 * the first public constructor of its class.
	 */
	public long readIntoEntity(ObjectId id, long storedVersion, TypeReader loader) {
		// Instances are built through a constructor rather than by setting fields, so every value
		// is gathered first into args, indexed like the class's declared fields.
		EntityType type = id.getType();
		try {
			//--- Informative header:
			storedVersion = loader.readCompactLong(loader.readByte());
			int typeVersionId = loader.readInt();
			
			//--- Fields
			FieldMapping[] mappings = (typeVersionId == this.versionId) ? fieldSet.getUpdateLogic().getMappings()
					: oldVersions[typeVersionId].getUpdateLogic().getMappings();
			Class sot = type.getSysType();
			Constructor ct = sot.getConstructors()[0];
			int numFields = 0;
			Field[] fields = null;
			Object[] args = null;
			// -- New fields:
			if (typeVersionId == this.versionId) {
				Field[] declaredFields = sot.getDeclaredFields();
				numFields = declaredFields.length;
				fields = declaredFields;
				args = readFieldValues(fields, mappings, loader);
			} else {
				Field[] declaredFields = sot.getDeclaredFields();
				numFields = declaredFields.length;
				fields = declaredFields;
				args = readFieldValues(fields, mappings, loader);
			}

			// Key fields
			Value key = id.getPrimaryKey();
			// For composite keys the key parts are used in declared-field order, one per
			// primary-key field.
			int keyPos = 0;
			for(int i=0; i<numFields; i++) {
				FieldMapping m = fieldSet.getMapping(fields[i].getName());
				if (m.getMemberDef().isPrimaryKey()) {
					Object keyVal = key instanceof CompositeKeyValue ?
							((CompositeKeyValue) key).getValues()[keyPos++].toObject() :
							key.toObject();
					args[i] = keyVal;
				}
			}
			
			if (typeVersionId != this.versionId) {
				// Replace missing primitive field values with default values
				for(int i=0; i<numFields; i++) {
					if ((args[i] == null) && fields[i].getType().isPrimitive()) {
						Object primitiveArray = Array.newInstance(fields[i].getType(), 1);
						args[i] = Array.get(primitiveArray, 0);
					}
				}
			}
			
			// Version field
			FieldMapping m = fieldSet.getVersionMapping();
			if (m != null) {
				int versionIx = indexOfField(fields, m.getName());
				if (versionIx >= 0) {
					args[versionIx] = storedVersion;
				}
			}

			//--- Create instance
			id.setObject(ct.newInstance(args));
						
		} catch (Exception e) {
			// Every failure, including reflection errors, is wrapped with the type name.
			throw Messages.ENTITY_LOAD_FAILED.create(e, type.getName());
		}
		return storedVersion;
	}
	
	static Object[] readFieldValues(Field[] fields, FieldMapping[] updateFieldMappings, TypeReader loader) {
		// Each value goes to the slot of the declared field with the same name; mappings with no
		// such field are not read, and unmatched fields stay null.
		Object[] values = new Object[fields.length];
		for(FieldMapping m: updateFieldMappings) {
			int ix = indexOfField(fields, m.getName());
			if (ix >= 0) {
				Object value = m.getType().readAndAdjust(loader);
				values[ix] = value;
			}
		}
		return values;
	}
	
	/**
	 * Linear search by name; -1 means the class has no field with that name.
	 */
	static int indexOfField(Field[] fields, String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name)) {
				return i;
			}
		}		
		return -1;
	}

	void syncOldVersions() {
		// Reads the type again through a new store built from the current one to get its latest
		// version list.
		ObjectStore store = new ObjectStore(this.store);
		OType type = store.getTypeById(id);
		if (!(type instanceof EntityType)) {
			return;
		}
		EntityType syncEt = (EntityType) type;
		int ourLength = oldVersions.length;
		int syncLength = syncEt.oldVersions.length;
		// Nothing is copied unless the other list is longer; existing entries are kept and only
		// the extra ones are taken and re-pointed to this type.
		if (ourLength >= syncLength) {
			return;
		}
		TypeVersion[] newVersions = new TypeVersion[syncLength];
		for(int i=0; i<ourLength; i++) {
			newVersions[i] = oldVersions[i];
		}
		for(int i=ourLength; i<syncLength; i++) {
			newVersions[i] = syncEt.oldVersions[i];
			newVersions[i].setType(this);
		}
		oldVersions = newVersions;
	}
	
	public void readFields(Object record, TypeReader loader) {
		fieldSet.read(record, hasDelegate(), loader);

	}

	//==========================================================================
	// Object.store()
	//==========================================================================

	@Override
	public void writeStrictly(Object record, OWriter writer) {

		// The layout is version id, key fields, then other fields; readInto reads in the same
		// order.
		if (writer.shouldValidate()) {
			validateFields(record);
		}

		writer.writeInt(versionId);

		// The key fields are written before the other fields
		fieldSet.getKey().writeKey(record, writer);
		
		fieldSet.write(record, hasDelegate(), writer);

		// Instances without a tracker are marked as untrackable
		if (!(record instanceof Trackable) || (((Trackable) record).__odbGetTracker() == null)) {
			writer.setUntrackable();
		}
	}
	
	@Override
	public Object readStrictly(OReader reader) {
		
		Object instance = newInstance();

		if (!(instance instanceof Trackable)) {
			reader.setUntrackable();
		}
		
		reader.addEmbeddedToStack(instance);
		readInto(instance, reader);
		
		// Only enhanced embeddable instances read under an owner get an EmbeddedTracker tied to
		// that owner and member.
		if ((this.delegate != null) && this.isEmbeddable() && (reader.getOwnerTracker() != null)) {
			((Trackable) instance).__odbSetTracker(new EmbeddedTracker(instance, this, reader.getOwnerTracker(), reader.getOwnerMember(), reader.isDependentMember()));
		}
		
		return instance;
	}
	
	public void readInto(Object record, OReader loader) {
		
		// The key is read before choosing the layout, because writeStrictly writes it ahead of the
		// other fields for every version.
		int versionId = loader.readInt();

		// The key fields are read before the other fields
		fieldSet.getKey().readKey(record, loader);

		if (versionId == this.versionId) {
			fieldSet.read(record, hasDelegate(), loader);
		} else {
			oldVersions[versionId].readInto(record, loader);
		}	
	}
	
	//==========================================================================
	// readAndAdjust()
	//==========================================================================

	@Override
	public Object readAndAdjust(OReader loader) {
		Object value = loader.readElement();
		// Null, a value of a compatible class, or any enum when the store is lenient about enums
		// is returned unchanged.
		if (value == null || sysType.isAssignableFrom(value.getClass()) || ( ObjectStore.lenientEnums && value instanceof Enum )) {
			return value; // null value or a compatible value
		}
		if (isEnum()) {
			// Loading a numeric or character value as an enum constant
			if (value instanceof Number) {
				// Numeric and character values are used as ordinals. Example: the value 2 returns
				// the third enum constant.
				return sysType.getEnumConstants()[((Number) value).intValue()];
			} else if (value instanceof Character) {
				return sysType.getEnumConstants()[((Character) value).charValue()];
			}
		}
		// Any other value is recorded as a failure point and replaced by null.
		loader.addFailurePoint();
		return null; // default return value
	}

	//==========================================================================
	// createIdentity()
	//==========================================================================

	public Object createIdentity(Value typedId, ObjectRegistry registry) {
		// Custom-Key
		if (fieldSet.getCustomKey() != null) {
			return fieldSet.createIdentity(typedId, registry);
		}
		
		// Generic-OID
		if (getFieldSet().getKey().usesOid()) {
			try {
				// If the value cannot be read as a long, the other identity kinds are tried.
				return new OID(getId(), typedId.getLong());
			} catch (Throwable t) {
				// ignore - fallback to the alternative methods
			}
		}

		// JDO Identities
		Class cls = this.sysType;
		// Each pair of type orders maps to the same identity class, with narrowing casts for
		// short, byte and char; a type order of 0 yields no identity.
		switch (typedId.getTypeOrder()) {
			case -13:
			case -12:
				return new LongIdentity(cls, typedId.getLong());
			case -11:
			case -10:
				return new IntIdentity(cls, typedId.getInt());
			case -9:
			case -8:
				return new ShortIdentity(cls, (short) typedId.getInt());
			case -5:
			case -4:
				return new ByteIdentity(cls, (byte) typedId.getInt());
			case -25:
				return new StringIdentity(cls, (String) typedId.toObject());
			case -6:
				return new CharIdentity(cls, (char) typedId.getInt());
			case 0:
				return null;
		}
		
		// Object identity
		return new ObjectIdentity(cls, typedId.toObject());
	}
	
	//==========================================================================
	// validateFields()
	//==========================================================================

	public void validateFields(Object record) {
		if (fieldSet != null) {
			// Throws on the first required field that holds null, naming that field.
			for (FieldMapping m : fieldSet.getRequiredLogic().getMappings()) {
				if (m.getValue(record) == null) {
					throw Messages.NULL_FIELD_VALUE.create(m.getName());
				}
			}
		}
	}
	
	//==========================================================================
	// Diagnostics
	//==========================================================================

	@Override
	public ExplainNode explain() {
		ExplainNode root = new ExplainNode("Type", getName() + " (" + id + ")",
				new ExplainNode("Name", getName()),
				new ExplainNode("Id", id),
				new ExplainNode("version", versionId),
				new ExplainNode("Last-Modified", TimeUtil.format(lastModified)));	
		
		if (typeDef != null) {
			root.add(typeDef.explain());
		}
				
		// Non-persistable types report only the header and the type def.
		if (!isPersistable()) {
			return root;
		}
		
		if (identitySeq != null) {
			root.add(new ExplainNode("IdentitySeq", null, 
					new ExplainNode("Name", identitySeq.getName()),
					new ExplainNode("SlotId", identitySeq.getSlotIx()),
					new ExplainNode("Interfaces", identitySeq.getInitialValue()),
					new ExplainNode("Current", identitySeq.getCurrent())));
		}
		
		if (this.isEntity()) {			
			root.add(new ExplainNode("Hierarchy", null,
					DescriptionItem.forType("Super-Type", superTypeId),
					DescriptionItem.forTypes("Interfaces", interfaceTypeIds),
					DescriptionItem.forTypes("Sub-Types", includingTypeIds)));
		}

		if (fieldSet != null) {
			root.add(fieldSet.explain());
		}

		root.addAll("Old-Versions", oldVersions);						

		if (indexSet != null) {
			root.add(indexSet.explain());
		}

		return root;
	}

	public ExplainNode dumpRecord(Value key, byte[] rawValue) {
		
		// The raw value begins with the same header writeVersioned produces: the version marker
		// and value, then the type version id.
		TypeReader mb = new TypeReader(store);
		mb.setBuffer(rawValue);

		long version = mb.readCompactLong(mb.readByte());

		int typeVersionId = mb.readInt();
		ExplainNode root = new ExplainNode("Entity", getName(),
				DescriptionItem.forType("Type", id),
				new ExplainNode("Type-Version", typeVersionId),
				new ExplainNode("Key", key),
				new ExplainNode("Version", version));

		dumpVersion(root, typeVersionId, mb);
		
		return root;
	}
	
	@Override
	public ExplainNode exposeContent(Object instance, OReader reader) {

		int versionId = reader.readInt();

		ExplainNode expose = new ExplainNode(instance, getName() + " instance",
				DescriptionItem.forType("Type", id),
				new ExplainNode("Type-Version", versionId));

		dumpVersion(expose, versionId, (TypeReader) reader);
		
		return expose;
	}
	
	void dumpVersion(ExplainNode parent, int typeVersionId, TypeReader mb) {
		// Picks the live update logic for the current version and the recorded one for older
		// versions.
		UpdateLogic updateLogic =
			(typeVersionId == versionId) ? fieldSet.getUpdateLogic() 
			: oldVersions[typeVersionId].getUpdateLogic();
		parent.add(updateLogic.explain(mb));
	}

	//==========================================================================
	// Logging
	//==========================================================================

	@Override
	public String describeFor(Class instanceClass) {
		return "type " + getName();
	}
	
	@Override
	public LogNode newLogNode() {

		LogNode type = new LogNode(getNodeName());
		if (this.typeDef != null) {
			type.add(this.typeDef.describe());
		}
		type.add("id", id);		

		// Types that are neither persistable nor the object type log only their name and id.
		if (!isPersistable() && !isObject()) {						
			return type;
		}
		
		type.add("versionId", versionId);
		type.add("lastModified", lastModified);
		
		if (superType != null) {
			type.add("superTypeId", superTypeId);
		}
		if (interfaces.length > 0) {
			type.add("interfaceTypeIds", new IntArrayList(interfaceTypeIds));
		}
		
		if (identitySeq != null) {
			type.add("name", identitySeq.getName());
			type.add("slotIx", identitySeq.getSlotIx());
			type.add("initialValue", identitySeq.getInitialValue());
			type.add("current", identitySeq.getCurrent());		
		}
		
		LogNode ids = type.addChild("typeIds");
		ids.add("excluding", new IntArrayList(excludingTypeIds));
		ids.add("including", new IntArrayList(includingTypeIds));
		
		if (fieldSet != null) {
			type.add(fieldSet.toLogNode());
		}

		if (oldVersions.length > 0) {
			LogNode oldVersionsNode = new LogNode("oldVersions");
			for (int i = 0, count = oldVersions.length; i < count; ++i) {
				oldVersionsNode.add(oldVersions[i].toLogNode());			
			}
			type.add(oldVersionsNode);
		}
		
		return type;
	}

	//==========================================================================
	// Misc
	//==========================================================================

	
	@Override
	public boolean checkFirstByte(int b) {
		// The object type accepts any first byte; other types accept 0, values from 192 up, and
		// values strictly between 82 and 127.
		return b == 0 || b >= 192 || isObject() || b > 82 && b < 127;
	}

}
