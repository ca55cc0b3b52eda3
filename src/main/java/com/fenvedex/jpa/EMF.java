/*
 * Opens the database of a JPA persistence unit, registers its managed classes and then hands out
 * EMImpl managers that share its storage and store. The open flag is set only at the end of
 * configure and cleared by close, and most methods check it first. The factory also serves as its
 * own PersistenceUnitUtil, answering load-state questions through Provider and reading entity
 * identifiers from the store's types.
 */
package com.fenvedex.jpa;

import com.fenvedex.cache.DatabaseContext;
import com.fenvedex.cache.EntityLookup;
import com.fenvedex.cache.EntityType;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.LockModeMapper;
import com.fenvedex.cache.ManagerFactory;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.ObjectId;
import com.fenvedex.cache.PersistenceExceptions;
import com.fenvedex.cache.QueryBase;
import com.fenvedex.cache.QueryDef;
import com.fenvedex.cache.QueryDefinition;
import com.fenvedex.cache.TransactionManagerAdapter;
import com.fenvedex.cache.TypeUtil;
import com.fenvedex.jpa.criteria.CriteriaBuilderImpl;
import com.fenvedex.spi.OType;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SharedCacheMode;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.spi.LoadState;
import javax.persistence.spi.PersistenceUnitInfo;

/**
 * The JPA EntityManagerFactory: opens the database of a persistence unit and makes managers.
 * The database file is named by javax.persistence.jdbc.url (or the unit name), with an optional
 * "file:" prefix; it is created when new.
 */
public final class EMF extends ManagerFactory implements EntityManagerFactory, PersistenceUnitUtil {

	PersistenceUnitInfo info;
	TransactionManagerAdapter transactionManager;
	MetamodelImpl metamodel;
	/**
	 * False until configure completes, so a failed configure leaves the factory unusable; close
	 * sets it back to false.
	 */
	boolean open;

	/**
	 * Opens the database of a unit with the merged properties and registers its classes.
	 */
	public void configure(PersistenceUnitInfo info, Map properties) {
		this.info = info;
		// Properties passed to configure replace those of the unit entirely rather than adding to
		// them; either way the map is copied.
		this.properties = new HashMap<String, Object>((Map) (properties != null ? properties : info.getProperties()));
		Object url = this.properties.get("javax.persistence.jdbc.url");
		// Parsed with Long.parseLong when present, so a non-numeric value fails before the
		// database is opened; when absent the size is 8L << 20, that is 8,388,608.
		Object size = this.properties.get("com.fenvedex.cache.size");
		transactionType = info.getTransactionType();
		open(url != null ? url.toString() : info.getPersistenceUnitName(), null, false,
				size != null ? Long.parseLong(size.toString()) : 8L << 20);
		try {
			Object mode = this.properties.get("javax.persistence.sharedCache.mode");
			// SharedCacheMode.valueOf needs an exact constant name such as ALL or NONE; any other
			// string throws IllegalArgumentException and takes the RuntimeException path below.
			sharedCache.setMode(mode != null ? SharedCacheMode.valueOf(mode.toString()) : info.getSharedCacheMode());
			ClassLoader loader = info.getClassLoader() != null ? info.getClassLoader() : TypeUtil.getContextClassLoader2();
			for (String name : info.getManagedClassNames()) {
				// Loaded without running static initializers, from the unit's class loader, or
				// from the context loader when the unit has none.
				store.registerClass(Class.forName(name, false, loader));
			}
		} catch (ClassNotFoundException e) {
			// Failures after open release the storage listener before rethrowing, because open
			// stays false and close would refuse this factory.
			storage.closeListener();
			throw Messages.CLASS_NOT_FOUND.create(e, e.getMessage());
		} catch (RuntimeException e) {
			storage.closeListener();
			throw e;
		}
		transactionManager = TransactionManagerAdapter.lookup();
		open = true;
	}

	void assertOpen() {
		if (!open) {
			throw new IllegalStateException("The EntityManagerFactory is closed");
		}
	}

	/**
	 * Returns the JTA transaction manager of the environment, or null.
	 */
	public TransactionManagerAdapter getTransactionManager() {
		return transactionManager;
	}

	@Override
	public EntityManager createEntityManager() {
		return createEntityManager(SynchronizationType.SYNCHRONIZED, null);
	}

	@Override
	public EntityManager createEntityManager(Map map) {
		return createEntityManager(SynchronizationType.SYNCHRONIZED, map);
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType type) {
		return createEntityManager(type, null);
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType type, Map map) {
		assertOpen();
		EMImpl em = new EMImpl(this, storage, store);
		if (map != null) {
			for (Object e : map.entrySet()) {
				// Each entry is applied to the new manager through setProperty; keys must be
				// Strings or the cast fails.
				em.setProperty((String) ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
			}
		}
		return em;
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder() {
		// Goes through getMetamodel, so a closed factory is rejected and the metamodel is built
		// once and reused.
		return new CriteriaBuilderImpl((MetamodelImpl) getMetamodel());
	}

	@Override
	public synchronized Metamodel getMetamodel() {
		assertOpen();
		if (metamodel == null) {
			metamodel = new MetamodelImpl(store);
		}
		return metamodel;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	/**
	 * Closes the factory and its database file.
	 */
	@Override
	public void close() {
		// A second close throws IllegalStateException here; open is cleared before the managers
		// are closed.
		assertOpen();
		open = false;
		for (DatabaseContext c : DatabaseContext.contextsOf(this)) {
			c.closeWithFactory();
		}
		storage.closeListener();
	}

	@Override
	public Map<String, Object> getProperties() {
		assertOpen();
		// A copy, so callers cannot change the factory's properties through it.
		return new HashMap<String, Object>(properties);
	}

	@Override
	public Cache getCache() {
		assertOpen();
		return sharedCache;
	}

	@Override
	public PersistenceUnitUtil getPersistenceUnitUtil() {
		return this;
	}

	@Override
	public boolean isLoaded(Object entity, String attribute) {
		// UNKNOWN counts as loaded; only NOT_LOADED gives false.
		return Provider.loadStateOf(entity, attribute) != LoadState.NOT_LOADED;
	}

	@Override
	public boolean isLoaded(Object entity) {
		return Provider.loadState(entity) != LoadState.NOT_LOADED;
	}

	/**
	 * Returns the id of an entity: its key as a Java object (an id class instance for a custom
	 * key).
	 */
	@Override
	public Object getIdentifier(Object entity) {
		try {
			ObjectId id = EntityLookup.getEntity(entity);
			// A managed entity takes its type and key from its ObjectId; an unmanaged one is
			// looked up by class and its key is read from its fields.
			OType t = id != null ? id.getType() : store.getType(entity.getClass());
			if (!(t instanceof EntityType) || !t.isEntity()) {
				throw Messages.NOT_ENTITY.create(entity.getClass().getName());
			}
			EntityType type = (EntityType) t;
			// An unmanaged entity whose key is the generated object id has no identifier yet, so
			// null is returned.
			if (id == null && type.getFieldSet().getKey().usesOid()) {
				return null;
			}
			// A single-field key passes that field's value to toValue; a multi-field key passes
			// the whole entity.
			com.fenvedex.cache.Value key = id != null ? id.getPrimaryKey() : type.getFieldSet().toValue(
					type.getFieldSet().getKey().getMappings().length == 1
							? type.getFieldSet().getKey().getMappings()[0].getValue(entity) : entity);
			if (key == null) {
				return null;
			}
			return type.getFieldSet().getCustomKey() != null ? type.getFieldSet().createIdentity(key, null) : key.toObject();
		} catch (RuntimeException e) {
			throw PersistenceExceptions.wrap(e);
		}
	}

	/**
	 * Keeps a query's text, lock mode and timeouts under a name, for createNamedQuery.
	 */
	@Override
	public void addNamedQuery(String name, Query query) {
		assertOpen();
		try {
			QueryDefinition def = query.unwrap(QueryBase.class).getDefinition();
			FastHashMap hints = new FastHashMap(4, 0.75f);
			// Only positive timeouts and a nonzero lock mode become hints; for example a timeout
			// of 5000 is stored as "5000" under javax.persistence.query.timeout.
			if (def.timeout > 0) {
				hints.put("javax.persistence.query.timeout", String.valueOf(def.timeout));
			}
			if (def.lockTimeout > 0) {
				hints.put("javax.persistence.lock.timeout", String.valueOf(def.lockTimeout));
			}
			if (def.lockMode != 0) {
				hints.put("javax.persistence.lock.mode", LockModeMapper.toJpa(def.lockMode).name());
			}
			// Only the text and these hints are kept, not the query object, so later changes to
			// the query do not affect the named one.
			store.getSchemaCatalog().getGlobalMetadata().addQuery(new QueryDef(name, def.text, hints));
		} catch (RuntimeException e) {
			throw PersistenceExceptions.wrap(e);
		}
	}

	@Override
	public <T> T unwrap(Class<T> cls) {
		// The factory itself is tried before its storage.
		if (cls.isInstance(this)) {
			return (T) this;
		}
		if (cls.isInstance(storage)) {
			return (T) storage;
		}
		throw PersistenceExceptions.wrap(Messages.INVALID_UNWRAP.create(cls.getName(), "EntityManagerFactory"));
	}

	@Override
	public <T> void addNamedEntityGraph(String name, EntityGraph<T> graph) {
		throw new UnsupportedOperationException();
	}
}
