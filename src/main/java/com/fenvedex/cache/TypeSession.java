package com.fenvedex.cache;

import com.fenvedex.spi.OType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import javax.persistence.PersistenceException;

/**
 * The <code>TypeSession</code> class scans class metadata, builds the
 * {@link OType type} objects for it, and attempts to resolve it.
 * <p>
 * At the end of this process all the resolved new types and type
 * modification actions are written to the storage header and the
 * registered generators' data is updated accordingly.
 */
public final class TypeSession {
	
	/**
	 * The type store.
	 */
	final ObjectStore types;	
	
	/**
	 * The generators map.
	 */
	final FastHashMap geners;
	
	/**
	 * The schema catalog.
	 */
	final SchemaCatalog schemaCatalog;

	/**
	 * The schema storage.
	 */
	final Storage storage;
	
	/**
	 * The schema matadata source.
	 */
	final SchemaSource source;	
	
	/**
	 * The loaded global metadata (including the generators).
	 */
	GlobalMetadata states;

	/**
	 * The new registered types.
	 */
	ArrayListSet newTypes;
	
	/**
	 * The pending types, written without schema data.
	 */
	ArrayListSet pendingTypes;

	/**
	 * The new types before enhancements applied.
	 */
	ArrayListSet uninitedTypes;	
	
	/**
	 * The type and index infos.
	 */
	ArrayListSet typeInfos;

	/**
	 * The reference ids to release.
	 */
	IntArrayList refIds;	
	
	/**
	 * Creates a schema session.
	 * 
	 * @param types the objects store
	 * @param source the schema metadata source
	 */
	public TypeSession(ObjectStore types, SchemaSource source) {
		// Storage, catalog and the generators map are taken from the store once; every later
		// generator registration in this session goes into that map.
		this.types = types;
		this.storage = types.getSchemaStore();
		this.schemaCatalog = types.getSchemaCatalog();
		this.geners = types.getGenerators();
		this.source = source;
	}
	
	/**
	 * Gets the schema metadata source.
	 * 
	 * @return the source
	 */
	public SchemaSource getSource() {
		return source;
	}	
	
	/**
	 * Creates types ofter loading a schema.
	 * 
	 * @return the type array
	 */
	OType[] createTypes() {
		// Only records whose id is 0 or absent from the type index are read, so types already in
		// the store are never read twice.
		final ObjectStore types = this.types;
		final TypeIndex typeIndex = types.getTypeIndex();		
		SchemaReader reader = new SchemaReader();

		// Process all the type records that are not in the type index yet.
		TypeRecord[] records = source.getTypeRecords();
		ArrayListSet readTypes = new ArrayListSet(records.length);
		for (TypeRecord tr : records) {
			final int id = tr.getKey().intValue();
			if (id == 0 || typeIndex.get(id) == null) {
				reader.setBytes(tr.getBytes());
				reader.setPosition(0);
				// readType returns null only for a leading byte outside 1 to 8; that must be the
				// global metadata record with id 0, and any other id fails the internal check.
				BaseType baseType = readType(reader, types);
				if (baseType == null) {
					InternalException.check(id == 0);
					states = GlobalMetadata.read(reader);
					registerGenerators(states.getGroups(), null);
				} else {
					readTypes.add(baseType);
					// The persisted id is set before addType so the store registers the type under
					// it.
					baseType.id = id;
					types.addType(baseType);
				}
			}
		}
		
		// Three separate passes: every type is reference-resolved before any system init, and
		// every type is inited before any schema check. This lets types read from the same batch
		// refer to each other in any order.
		OType[] result = new OType[readTypes.size()];
		readTypes.toArray(result);		
		
		// Resolve type references (general resolution).
		for (OType type : result) {
			if (type instanceof EntityType) {
				try {
					((EntityType) type).resolveRefs();
				} catch (RuntimeException ex) {
					throw new PersistenceException("Error while initializing" +
						" type " + type.getName(), ex);
				}
			}
		}
		
		// Resolve type references (system resolution).
		for (OType type : result) {
			try {
				type.initSysType();
			} catch (RuntimeException ex) {
				throw new PersistenceException("Error while initializing" +
					" type " + type.getName(), ex);
			}
		}
		
		// Check the schemas of the entity types.
		for (OType type : result) {
			if (type instanceof EntityType) {
				try {
					((EntityType) type).checkSchema(this);
				} catch (RuntimeException ex) {
					// Only fatal schema errors abort loading; others are logged at level 100 and
					// the type stays registered.
					if (Messages.FATAL_SCHEMA_ERROR.matches(ex)) {
						throw ex;
					}
					Logger logger = this.types.getConfig().getLoggerFactory().
						getLogger("type.registry");
					if (logger.isLoggable(100)) {
						logger.logException(ex);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads a type schema.
	 * 
	 * @param reader the schema reader
	 * @param types the type store
	 * @return the new type or <code>null</code> for a generators set
	 */
	public static BaseType readType(SchemaReader reader, ObjectStore types) {
		// Leading byte 1 to 5 is an entity type, 6 to 8 a value type; any other byte yields null,
		// the global metadata marker.
		int b = reader.readByte();
		switch (b) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return EntityType.readType(b, reader, types);
		case 6:
		case 7:
		case 8:
			return ValueType.readType(b, reader, types);
		default:
			return null;
		}		
	}
	
	/**
	 * Creates a type for a given object value.
	 * 
	 * @param vo the value object or <code>null</code>
	 * @return the new type
	 */
	OType typeOf(Object vo) {
		Class c = TypeHints.classOf(vo);
		boolean isList = false, isSet = false;
		// isSet is true for Map classes. Mapped user collection and map classes are then handled
		// as entity types.
		isList = Collection.class.isAssignableFrom(c);
		isSet = Map.class.isAssignableFrom(c);
		if ((isSet || isList) && TypeUtil.isUserClassName(c.getName())) {
			// Treat mapped user collection and map classes as user types.
			if (schemaCatalog.getTypeDef(c).isMappedClass()) {
				isList = isSet = false;
			}
		}
		
		// Get type hints attached to the object or null.
		TypeHints hints = TypeHints.getHints(vo);
		// Key and value default to the object type when the value carries no hints.
		OType key = types.getObjectType();
		OType val = types.getObjectType();
		Comparator comparator = null;
		if (hints != null) {
			// Preset key and value types.
			Class cl = hints.getKeyClass();
			if (cl != null) {
				key = types.getType(cl);
			}
			cl = hints.getValueClass();
			if (cl != null) {
				val = types.getType(cl);
			}
			comparator = hints.getComparator();
		}
		
		// Create the new type.
		BaseType baseType;
		if (c.isArray()) {
			baseType = new ArrayType(types, c, types.getType(c.getComponentType()));
		} else if (isList) {
			baseType = new CollectionType(types, ClassUtil.toImplClass(c),
				val, comparator);
			// An abstract collection class gets id Integer.MAX_VALUE and returns before
			// registerType, so no type id is allocated and the type is not added to newTypes or
			// written to the schema.
			if (TypeUtil.isAbstract(baseType.getSysType())) {				
				baseType.id = Integer.MAX_VALUE;
				types.addType(baseType);
				return baseType;
			}
		} else if (isSet) {
			baseType = new MapType(types, ClassUtil.toImplClass(c), key, val, comparator);
			// An abstract map class also returns before registerType, so it gets no allocated id
			// and no schema record.
			if (TypeUtil.isAbstract(baseType.getSysType())) {				
				baseType.id = Integer.MAX_VALUE;
				types.addType(baseType);
				return baseType;
			}
		} else {			
			TypeDef typeDef = schemaCatalog.getTypeDef(c);
			EntityType et = new EntityType(types, typeDef, c);
			// Entity types stay unenhanced here; enhancement and identity init are deferred to
			// resolveTypes during writeSchema.
			if (uninitedTypes == null) {
				uninitedTypes = new ArrayListSet(8);
			}
			uninitedTypes.add(et);
			baseType = et;
		}
		
		// Log the new type and register it.
		Logger logger = types.getConfig().getLoggerFactory().
			getLogger("type.registry");
		if (logger.isLoggable(100)) {			
			logger.logNode(baseType.newLogNode());
		} else if (logger.isLoggable(200)) {
			logger.logText("New type " + baseType);
		}
		registerType(baseType, null);
		
		return baseType;
	}	
	
	/**
	 * Registers a new type.
	 * 
	 * @param type the new type
	 * @param oldTypeDef the old persisted type definition or
	 * <code>null</code>
	 */
	public void registerType(BaseType type, TypeDef oldTypeDef) {
		// Id 0 means not yet assigned; a preset id is kept.
		if (type.id == 0) {
			type.id = source.nextTypeId();
		}
		
		// Put the new type into the type store.
		types.addType(type);
		
		// Register the generators.
		if (oldTypeDef != null) {
			updateGenerators(oldTypeDef.getGenerators(), oldTypeDef);
		}
		if (type.isPersistable()) {
			TypeDef typeDef = ((EntityType) type).getTypeDef();
			mergeGenerators(typeDef.getGenerators(), typeDef);
		}
		
		// Add indexes.
		if (type.isEntity()) {
			EntityType entityType = (EntityType) type;
			if (!entityType.getTypeDef().isIndexless()) {
				addIndexes(entityType, oldTypeDef);
			}
		}
		
		// Add the new type for writing type metadata and registry change.
		if (newTypes == null) {
			newTypes = new ArrayListSet(8);
		}
		newTypes.add(type);		
	}
	
	/**
	 * Adds indexes for a given type.
	 * 
	 * @param entityType the new type or the modified type
	 * @param oldTypeDef the old schema (or <code>null</code>)
	 */
	void addIndexes(EntityType entityType, TypeDef oldTypeDef) {
		// Old indexes are hashed so that a matching new index keeps its ref id and flags. A new
		// index is marked complete only when there is no old definition. Entries left in the table
		// afterwards are old indexes no longer defined, and their ref ids are queued for release.
		IndexHashTable oldIndexes = null;
		if (oldTypeDef != null) {
			oldIndexes = new IndexHashTable(11, 0.5f);
			for (IndexDef index : oldTypeDef.getIndexes()) {
				oldIndexes.add(index);
			}
		}

		// Collect new indexes.
		for (IndexDef index : entityType.getTypeDef().getIndexes()) {
			IndexDef oldIndex = oldIndexes != null ? (IndexDef)
				oldIndexes.remove(index) : null;
			if (oldIndex != null) {
				// Use the existing index's ref id & flags.
				index.setRefId(oldIndex.getRefId());
				index.setComplete(oldIndex.isComplete());
				index.setEnabled(oldIndex.isEnabled());
			} else {
				// Create a new ref id for the a new index.
				index.setRefId(source.nextRefId());
				index.setComplete(oldTypeDef == null);
				index.setEnabled(true);
			}
			String s;
			// Build the index name [name:]Type[field1,field2].
			StringBuilder sb = new StringBuilder(64);
			if (index.getName() != null) {
				sb.append(index.getName()).append(":");
			}
			sb.append(entityType.getName());
			sb.append('[');
			String[] fields = index.getFieldNames();
			sb.append(fields[0]);
			for (int i = 1; i < fields.length; i++) {
				sb.append(',').append(fields[i]);
			}
			sb.append(']');
			s = sb.toString();
			TypeInfo ti = new TypeInfo(index.getRefId(), s,
				index.getFieldNames().length, index.isUnique(), false, true);
			if (typeInfos == null) {
				typeInfos = new ArrayListSet(8);
			}
			typeInfos.add(ti);
		}
		if (oldIndexes != null && !oldIndexes.isEmpty()) {			
			// Release the ref ids of the removed indexes.
			IndexDef[] removed = new IndexDef[oldIndexes.size()];
			oldIndexes.toArray(removed);
			for (IndexDef index : removed) {
				if (refIds == null) {
					refIds = new IntArrayList(4);
				}
				refIds.add(index.getRefId());
			}
		}		
	}	
	
	/**
	 * Adds a pending type.
	 * 
	 * @param type the pending type
	 */
	void addPendingType(OType type) {
		if (pendingTypes == null) {
			pendingTypes = new ArrayListSet(1);
		}
		pendingTypes.add(type);
	}
	
	/**
	 * Registers new generators.
	 * 
	 * @param groups the object groups
	 * @param currentTypeDef the type definition the <code>groups</code>
	 * belong to or <code>null</code> for a system type
	 */
	public void registerGenerators(FetchGroup[] groups,
			TypeDef currentTypeDef) {
		// Only groups with a non-negative slot index are registered. Replacing an existing
		// generator of the same name runs the conflict check against the replaced one.
		for (FetchGroup group : groups) {
			final String comp = group.getName();
			int slotIx = group.getSlotIx();
			if (slotIx >= 0) {
				// Register the generator.
				Generator generator = new Generator(types, comp,
					slotIx, group.getInitialValue(), group.getAllocSize());
				generator.setCustomValue(currentTypeDef);
				Generator previous = (Generator) geners.put(
					comp, generator);
				if (previous != null) {
					checkGeneratorConflict(currentTypeDef, previous);
				}
			}
		}
	}

	/**
	 * Updates registered and defined generators.
	 * 
	 * @param groups the object groups
	 * @param currentTypeDef the type definition the <code>groups</code>
	 * belong to or <code>null</code> for a system type
	 */
	public void updateGenerators(FetchGroup[] groups,
			TypeDef currentTypeDef) {
		for (FetchGroup group : groups) {
			// Set the updated SlotIx for an existing generator.
			final String name = group.getName();
			Generator generator = (Generator)
				geners.get(name);
			if (generator != null) {
				generator.setSlotIx(group.getSlotIx());
			} else {
				generator = new Generator(types, name,
					group.getSlotIx(), -1L, -1L);
				geners.put(name, generator);
			}
		}
	}	
	
	/**
	 * Merges registered and defined generators.
	 * 
	 * @param groups the object groups
	 * @param currentTypeDef the type definition the <i>groups</i>
	 * belong to or <code>null</code> for a system type
	 */
	public void mergeGenerators(FetchGroup[] groups,
			TypeDef currentTypeDef) {
		for (FetchGroup group : groups) {
			Generator generator;
			final String comp = group.getName();
			generator = (Generator) geners.get(comp);
			// A generator that has no slot yet (negative index) adopts the group. Otherwise the
			// group takes the generator's slot, so an already assigned slot is kept. The generator
			// then records the current type definition, so merging the same name from a different
			// type definition later conflicts.
			if (generator != null) {
				checkGeneratorConflict(currentTypeDef, generator);
				// Update values.
				generator.setInitialValue(group.getInitialValue());
				generator.setAllocSize(group.getAllocSize());
				final int slotIx = generator.getSlotIx();
				if (slotIx < 0) {
					generator.setGroup(group);
				} else {
					group.setSlotIx(slotIx);
				}
			} else {
				generator = new Generator(types, comp, group);
				geners.put(comp, generator);
			}
			generator.setCustomValue(currentTypeDef);
		}
	}
	
	/**
	 * Gets and if required creates a registered generator using a given
	 * field mapping.
	 * 
	 * @param comp the component name
	 * @param mapping the field mapping that uses the generator
	 * @return the generator
	 */
	public Generator getOrCreateGenerator(String comp,
			FieldMapping mapping) {
		Generator generator = (Generator)
			geners.get(comp);
		if (generator == null) {
			// The new generator has slot -1, initial value 0 and allocation size 1. Its custom
			// value is the list of mappings that use it; writeSchema reports any generator still
			// holding such a list as unresolved. Later mappings are appended only while the custom
			// value is still a list.
			generator = new Generator(types, comp, -1, 0L, 1L);				
			generator.setCustomValue(new ArrayListSet(new Object[] {mapping}));
			geners.put(comp, generator);
		} else {					
			if (generator.getCustomValue() instanceof ArrayListSet) {
				((ArrayListSet) generator.getCustomValue()).add(mapping);
			}		
		}
		return generator;
	}
	
	/**
	 * Checks for a generator conflict.
	 * 
	 * @param alter the altered type definition or <code>null</code>
	 * @param generator the given sequence generator
	 */
	void checkGeneratorConflict(TypeDef alter, Generator generator) {
		// A conflict is raised only when both sides are type definitions. System groups (null) and
		// generators still holding a mapping list never conflict.
		if (alter != null && generator.getCustomValue() instanceof TypeDef) {
			TypeDef prev = (TypeDef) generator.getCustomValue();
			throw Messages.GENERATOR_CONFLICT.
				newDetailedException("generator '" + generator.getName(),
				"' in types '" + prev.getName() + "', '" + 
				alter.getName() + "'");
		}
	}
		
	/**
	 * Writes the pending schema changes to the storage header.
	 * 
	 * @param onCommit true to write the pending schema changes
	 * @return true if scehma metadata was written, else false
	 */
	public boolean commitSchema(boolean onCommit) {		
		// The version is read before writing. When writing fails it is stored before the rethrow,
		// and when there is nothing to write it is the only update.
		final long mod = source.getVersion();
		if (onCommit && hasPendingTypes() && !types.isReadOnly()) {
			try {
				writeSchema();
				return true;
			} catch (RuntimeException ex) {
				storage.releaseBackup(mod, types.isCompressed());
				throw ex;
			}
		} else {
			storage.releaseBackup(mod, types.isCompressed());
			return false;
		}		
	}
	
	/**
	 * Checks for pending metadata.
	 * 
	 * @return true if there is unsaved metadata, else false
	 */
	boolean hasPendingTypes() {
		// With nothing new, pending or unloaded, metadata is pending only if the catalog's global
		// metadata differs from the loaded one.
		if (newTypes == null && pendingTypes == null && states != null) {
			return schemaCatalog.getGlobalMetadata().isDifferent(states);
		}
		return true;
	}	
	
	/**
	 * Writes the pending types and generators to the storage header.
	 */
	public void writeSchema() {		
		// Resolve newly defined types (errors may return by resolution).
		resolveTypes();
		
		// Registers and accumulates generators.
		GlobalMetadata metadata = schemaCatalog.getGlobalMetadata();
		// If the loaded metadata differs, its slot indexes are applied first and the catalog
		// groups are merged over them. Otherwise the loaded metadata itself is written and its
		// generators are registered.
		if (states != null) {			
			if (metadata.isDifferent(states)) {
				updateGenerators(states.getGroups(),
					null);
				mergeGenerators(metadata.getGroups(), null);
			} else {
				// The already loaded schema information is used.
				metadata = states;
				registerGenerators(states.getGroups(),
						null);
			}
		} else {
			mergeGenerators(metadata.getGroups(), null);			
		}
		
		// Retry once if a generator is still unresolved.
		Generator[] generators = new Generator[geners.size()];
		geners.toArray(generators);		
		for (Generator generator : generators) {
			if (generator.getCustomValue() instanceof ArrayListSet) {
				// Remove the types and try again.
				removeTypesNamed(null);
				resolveTypes();
				mergeGenerators(metadata.getGroups(),
					null);				
				break;
			}
		}
		
		IntArrayList refIda = new IntArrayList(8);
		for (Generator generator : generators) {
			if (generator.getCustomValue() instanceof ArrayListSet) {
				ArrayListSet readTypes = (ArrayListSet) generator.getCustomValue();				
				throw Messages.UNRESOLVED_GENERATOR.newDetailedException(
					"generator '" + generator.getName() + '\'', readTypes.toListString());
			}
			// A generator with slot 0 or below gets two consecutive slots: the low 32 bits of the
			// initial value go to slotIx and the high 32 bits to slotIx + 1. Example: initial
			// value 0x100000005 writes 5 and 1.
			if (generator.getSlotIx() <= 0) {
				// Allocate a new slotIx for a new sequencer.
				int slotIx = source.allocateSlots(1 << 1);
				generator.setSlotIx(slotIx);				
				// Set starting values.
				long val = generator.getInitialValue();
				refIda.add(slotIx);
				refIda.add((int) (val));
				refIda.add(slotIx + 1);
				refIda.add((int) (val >> 32));
			} 
			
		}
		// Set the actual writes for adding new generators.
		source.addSlotValues(refIda);
		
		int olen = newTypes != null ? newTypes.size() : 0, blen = pendingTypes !=
			null ? pendingTypes.size() : 0;
		
		// Prepare type data.
	    ChunkWriter chunkWriter = new ChunkWriter(types.getConfig(), true,
	    	"TypeSession_");
	    int sessionId = storage.nextSessionId();		
		// The leading category 0 is the byte readType maps to null on load, which createTypes
		// treats as the global metadata record with key 0.
		BytesWriter buffer = new BytesWriter(256); 		
		buffer.writePackedInt(0);
		
		// Write the global metadata.
		metadata.write(buffer);		
		chunkWriter.add(new FieldUpdate(3,
			new SInt32Value(0), 0L, buffer.toByteArray()), sessionId, true);		
		
		// Write type data.
		for (int i = 0; i < olen; i++) {
			OType type = (OType) newTypes.get(i);				
			// Each new entity type also gets a TypeInfo with its id, name, id length and
			// composite-key flag.
			if (type.isEntity()) {
				KeyMapper mapper = ((EntityType) type).getFieldSet();
				TypeInfo ti = new TypeInfo(type.getId(), type.getName(),
					type.getIdLength(), true,
					mapper.hasCompositeKey(), true);
				if (typeInfos == null) {
					typeInfos = new ArrayListSet(8);
				}
				typeInfos.add(ti);
			}
			// One buffer is reused for every record, so its position is reset before each one.
			buffer.setPosition(0);
			buffer.writePackedInt(type.getCategory());
			type.writeSchema(buffer);
			chunkWriter.add(new FieldUpdate(3,
				new SInt32Value(type.getId()), 0L,
				buffer.toByteArray()), sessionId, true);
		}
		
		// Write the pending types.
		for (int j = 0; j < blen; j++) {
			OType type = (OType)
				pendingTypes.get(j);
			// For a pending entity type, its type id and every index ref id join refIds. The
			// record itself is written as field 4 with no bytes.
			if (type instanceof EntityType) {
				if (refIds == null) {
					refIds = new IntArrayList(4);
				}
				EntityType entityType = (EntityType) type;
				refIds.add(entityType.getTypeId());
				for (IndexDef index : entityType.getTypeDef().getIndexes()) {									
					refIds.add(index.getRefId());
				}
			}			
			chunkWriter.add(new FieldUpdate(4,
				new SInt32Value(type.getId()), 0L,
				null), sessionId, true);
		}
				
		TypeInfo[] typeInfos = this.typeInfos != null ?
			new TypeInfo[this.typeInfos.size()] :
			TypeInfo.EMPTY_ARRAY;
		if (this.typeInfos != null) {
			this.typeInfos.toArray(typeInfos);
		}
		int[] refIds = this.refIds != null ? this.refIds.toArray() :
			null;			
		// The store's type count grows by the number of new type records written.
		this.types.typeCount += olen;			
		
		ChangeGroup changes = chunkWriter.getChanges();
		changes.setMode(-1);
		try {
			// Write the header.
			boolean mayCompress = types.isCompressed();
			storage.writeRows(changes, mayCompress, typeInfos,
				refIds, refIda.toArray(), source.getVersion(),
				false);
		} catch (UserException ex) {
			// On a schema commit failure, the non-internal, non-hidden entity classes are logged
			// before the rethrow. The change group is released on every path.
			if (Messages.SCHEMA_COMMIT_FAILED.matches(ex)) {
				Logger logger = types.getConfig().getLogger("type");
				for (EntityType type : types.getTypes(3)) {
					if (!type.isInternal() &&
						!type.isHidden()) {
						logger.logLine("Entity Class: " +
							type.getSysType().getName());
					}
				}
			}
			throw ex;
		} finally {
			changes.release();
		}
	}
	
	/**
	 * Enhances and initializes the new entity types.
	 */
	void resolveTypes() {
		// All types are enhanced before any identity is inited. The list is cleared afterwards, so
		// a second call, as in the retry in writeSchema, does nothing unless new types were added.
		if (uninitedTypes != null) {
			for (int i = 0; i < uninitedTypes.size(); i++) {
				EntityType type = (EntityType)
					uninitedTypes.get(i);
				type.enhanceType(this);
			}
			for (int i = 0; i < uninitedTypes.size(); i++) {
				EntityType type = (EntityType)
					uninitedTypes.get(i);
				type.initIdentity();
			}
			uninitedTypes = null;
		}
	}
	
	/**
	 * Removes the catalog classes whose base name matches a given name.
	 * 
	 * @param tname the name or <code>null</code> for all the classes
	 */
	void removeTypesNamed(String tname) {
		// A failure to remove one class is ignored so the remaining classes are still processed.
		for (String s : schemaCatalog.getClassNames()) {
			try {
				if (tname == null || tname.equals(
						StringHelper.baseName(s))) {
					types.removeType(s);
				}
			} catch (RuntimeException ex) {
				// Ignore.
			}
		}
		
	}
}
