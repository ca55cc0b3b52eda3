/*
 * Turns the schema store's types into JPA metamodel Type objects and keeps the lists of managed,
 * entity and embeddable types. findType and resolveType share typeCache, keyed by Java class, so
 * each class gets one Type instance. createType chooses between the embeddable, mapped-superclass,
 * entity and basic forms. refresh rebuilds the three lists only when the schema version changes,
 * and each Set getter calls it first and then returns a new copy of a list.
 */
package com.fenvedex.jpa;

import com.fenvedex.cache.ErrorHandler;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.ObjectStore;
import com.fenvedex.cache.EntityType;
import com.fenvedex.jpa.type.BasicTypeImpl;
import com.fenvedex.jpa.type.EmbeddableTypeImpl;
import com.fenvedex.jpa.type.EntityTypeImpl;
import com.fenvedex.jpa.type.ManagedTypeImpl;
import com.fenvedex.jpa.type.MappedSuperclassTypeImpl;
import com.fenvedex.jpa.type.TypeImpl;
import com.fenvedex.spi.OType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.metamodel.EmbeddableType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.Type;

/**
 * JPA-specific metamodel object, mapping this persistence unit entities and embeddable types.
 */
public final class MetamodelImpl implements Metamodel {

    final ObjectStore schema;
    final ErrorHandler errorHandler;

    /**
     * Maps the Class from getSysType to its TypeImpl, and is used only inside synchronized
     * methods.
     */
    final FastHashMap typeCache = new FastHashMap(11, 0.5f);
    /**
     * Starts at -1, so the first refresh builds the lists unless the schema reports that same
     * version.
     */
    int schemaVersion = -1;

    /**
     * These stay null until the first refresh, which every getter calls before reading them.
     */
    List<ManagedType<?>> managedTypes;		
    List<javax.persistence.metamodel.EntityType<?>> entityTypes;
    List<javax.persistence.metamodel.EmbeddableType<?>> embeddableTypes;

    public MetamodelImpl(final ObjectStore schema)  {
        this.schema = schema;
        this.errorHandler = this.schema.getErrorHandler();
    }

	public ObjectStore getSchema() {
		return schema;
	}

	public Set<ManagedType<?>> getManagedTypes() {
	    refresh();
	    // The LinkedHashSet keeps the order in which refresh met the types.
	    return new LinkedHashSet<ManagedType<?>>(managedTypes);	
	}

	public Set<javax.persistence.metamodel.EntityType<?>> getEntities() {
	    refresh();
	    return new LinkedHashSet<javax.persistence.metamodel.EntityType<?>>(entityTypes);
	}

	public Set<EmbeddableType<?>> getEmbeddables() {
	    refresh();
	    return new LinkedHashSet<EmbeddableType<?>>(embeddableTypes);
	}

	@SuppressWarnings("unchecked")
	public <X> ManagedType<X> managedType(Class<X> cls) {
        ErrorHandler.assertNotNull(cls);
        try {
    	    Type jpaType = findType(cls);
    	    // A class whose schema type is the root object type makes findType return null, so it
    	    // fails this check and ends up as TYPE_MISMATCH passed through errorHandler.wrap.
    	    if (jpaType instanceof javax.persistence.metamodel.ManagedType<?>) {
    	    	return (ManagedType<X>)jpaType;
    	    }
            throw Messages.TYPE_MISMATCH.create(cls.getName(), "a managed type");
        } catch (final RuntimeException e) {
            throw errorHandler.wrap(e);
        }
	}

	@SuppressWarnings("unchecked")
	public <X> javax.persistence.metamodel.EntityType<X> entity(Class<X> cls) {
        ErrorHandler.assertNotNull(cls);
        try {
    	    Type type = findType(cls);
    	    if (type instanceof javax.persistence.metamodel.EntityType<?>) {
    	    	return (javax.persistence.metamodel.EntityType<X>)type;
    	    }
            throw Messages.TYPE_MISMATCH.create(cls.getName(), "an entity type");
        } catch (final RuntimeException e) {
            throw errorHandler.wrap(e);
        }
	}

	@SuppressWarnings("unchecked")
	public <X> EmbeddableType<X> embeddable(Class<X> cls) {
        ErrorHandler.assertNotNull(cls);
        try {
    	    Type type = findType(cls);
    	    if (type instanceof javax.persistence.metamodel.EmbeddableType<?>) {
    	    	return (javax.persistence.metamodel.EmbeddableType<X>)type;
    	    }
            throw Messages.TYPE_MISMATCH.create(cls.getName(), "an embeddable type");
    	} catch (final RuntimeException e) {
            throw errorHandler.wrap(e);
        }
	}

    // Refreshes the content of the managed, entity and embeddable types lists.
    synchronized void refresh() {
        final int v = schema.getVersion();
        // When the version is unchanged, the lists built on the earlier call are reused as they
        // are.
        if (v == schemaVersion) {
            return;
        }
        schemaVersion = v;
        final List<ManagedType<?>> ls = new ArrayList(12);
        final List<javax.persistence.metamodel.EntityType<?>> es = new ArrayList(8);
        final List<javax.persistence.metamodel.EmbeddableType<?>> ds = new ArrayList(4);
        
        schema.loadTypes(null);
        for (final EntityType et :schema.getTypes(7))  {
            try {
                final Type type = resolveType(et);
                // A null result (an object type) or a basic type never reaches the lists, and a
                // mapped superclass goes only into ls, because the switch has no case for it.
                if (type instanceof ManagedType<?>)  { 
                    final ManagedType<?> mt = (ManagedType<?>) type;                                
                    ls.add(mt);
                    switch (mt.getPersistenceType()) {
	                    case ENTITY:
	                        es.add((javax.persistence.metamodel.EntityType<?>)mt);
	                        break;
	                    case EMBEDDABLE:
	                    	ds.add((javax.persistence.metamodel.EmbeddableType<?>)mt);
	                    	break;
                    }
                }
            } catch (final RuntimeException ex) {
                // A type that fails is reported and skipped.
                ex.printStackTrace();
            }
        }

        // The fields are assigned only after the loop, so they move to the new lists together.
        managedTypes = ls;
        entityTypes = es;
        embeddableTypes = ds;
    }

    /**
     * Gets a Type object for a given class.
     */
    public synchronized Type findType(final Class cls) {
    	// On a cache hit the schema is not consulted at all.
    	Type type = (Type) typeCache.get(cls);
        if (type == null) {
        	type = resolveType(schema.getType(cls));
        }
        return type;
    }
	    
    /**
     * Returns a Type instance for a given type (which is cached).
     */
    public synchronized Type resolveType(final OType type) {
        // Object types are neither created nor cached, so callers must treat null as "no JPA
        // type".
        if (type.isObject()) {
            return null;
        }
        Type ret;
        final Class cls = type.getSysType();
        ret = (TypeImpl) typeCache.get(cls);
        if (ret == null) {
        	ret = createType(type);
            // Caching happens before init, so a lookup of the same class while init runs returns
            // this instance instead of building a second one.
            typeCache.put(cls, ret);
            if (ret instanceof ManagedTypeImpl) {
                final EntityType et = (EntityType)type;
                // This recurses up the super type chain, and a super type that is the object type
                // gives a null parent.
                ManagedTypeImpl parent = (ManagedTypeImpl) resolveType(et.getSuperType());
                ((ManagedTypeImpl)ret).init(et, parent, this);
            }
        }
        return ret;
    }

    // Creates an appropriate type instance.
    TypeImpl createType(final OType type) {
    	if (type instanceof EntityType) {
	        final EntityType et = (EntityType) type;
	        if (type.isEmbeddable()) {
	            return new EmbeddableTypeImpl(et);
	        } else if (type.isEntity()) {        	
	            final ManagedTypeImpl parent = (ManagedTypeImpl) resolveType(et.getSuperType());
	            return et.getTypeDef().isMappedSuperclass() ? new MappedSuperclassTypeImpl(et, parent) : 
	                		  new EntityTypeImpl(et, parent);
	        }
    	}

        // Any type that is not an EntityType, or is an EntityType that is neither embeddable nor
        // entity, becomes a basic type wrapping its system class.
        return new BasicTypeImpl(type.getSysType());	    	
    }
        
}
