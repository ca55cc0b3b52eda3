/*
 * Adapts a DatabaseContext to the JPA EntityManager API, and the same object also serves as its
 * EntityTransaction and as a JTA Synchronization. Most public methods check their arguments, hand
 * the work to a base-class method or a cache operation object, and pass any RuntimeException
 * through onObjectDBError. Transactions can be driven locally through begin, commit and rollback,
 * or by a transaction manager through beforeCompletion and afterCompletion. Lifecycle hooks from
 * the store are turned into numbered events and run by the entity type's Accessor.
 */
package com.fenvedex.jpa;

import com.fenvedex.jdo.JdoQuery;
import com.fenvedex.jpa.criteria.CriteriaQueryImpl;
import com.fenvedex.jpa.criteria.JpqlWriter;
import com.fenvedex.cache.Accessor;
import com.fenvedex.cache.DetachOperation;
import com.fenvedex.cache.MergeOperation;
import com.fenvedex.cache.ObjectId;
import com.fenvedex.cache.RefreshOperation;
import com.fenvedex.cache.RemoveOperation;
import com.fenvedex.cache.ErrorHandler;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.TransactionManagerAdapter;
import com.fenvedex.cache.LockModeMapper;
import com.fenvedex.cache.LoadRequest;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.DatabaseContext;
import com.fenvedex.cache.ManagerFactory;
import com.fenvedex.cache.QueryDef;
import com.fenvedex.cache.Storage;
import com.fenvedex.cache.ObjectStore;
import com.fenvedex.cache.EntityType;
import com.fenvedex.cache.UserException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Implements the EntityManager interface
 */
public class EMImpl extends DatabaseContext implements EntityManager, EntityTransaction, Synchronization {

	Object attachment;

	/**
	 * Joins quietly: if the factory has no transaction manager, or the manager is not joinable,
	 * construction finishes unjoined and without error; otherwise the context registers with it
	 * and begins a transaction.
	 */
	public EMImpl(ManagerFactory emf, Storage st, ObjectStore store) {
		super(emf.getDatabase(), emf, st, store);
		joinTransaction(true);
	}

	@Override
	public final void setProperty(String propertyName, Object value) {
		// Both arguments must be non-null. Every pair is kept in properties, and some keys also
		// update a field.
		ErrorHandler.assertNotNull(propertyName);
		ErrorHandler.assertNotNull(value);

		properties.put(propertyName, value);

		if ("objectdb.cascade-persist.always".equals(propertyName))
			setCascadePersistAlways("true".equalsIgnoreCase(String.valueOf(value)));
		// Classes are registered only when the value is a Class array; any other value type is
		// stored without registering anything.
		if ("objectdb.user.classes".equals(propertyName) && value instanceof Class<?>[]) {
			for (Class<?> cls : (Class<?>[]) value) {
				store.registerClass(cls);
			}
		}
		// The cache mode keys cast the value directly, so a value of another type raises
		// ClassCastException from this method.
		if ("javax.persistence.cache.retrieveMode".equals(propertyName))
			retrieveMode = (CacheRetrieveMode) value;
		if ("javax.persistence.cache.storeMode".equals(propertyName))
			storeMode = (CacheStoreMode) value;
		// The timeout is parsed from the value's string form, so both 500 and "500" give 500, and
		// a non-numeric value raises NumberFormatException.
		if ("javax.persistence.lock.timeout".equals(propertyName))
			lockTimeout = Integer.parseInt(String.valueOf(value));
		if ("objectdb.explorer".equals(propertyName))
			explorer = "true".equalsIgnoreCase(String.valueOf(value));
	}

	@Override
	public final Map<String, Object> getProperties() {
		// Returns a copy, so changes the caller makes to the map do not reach this context's
		// properties.
		return new HashMap<String, Object>(properties);
	}

	@Override
	public final void setFlushMode(FlushModeType flushMode) {
		// COMMIT sets the base ignore-cache flag; AUTO and any other value clear it.
		setIgnoreCache(flushMode == FlushModeType.COMMIT);
	}

	@Override
	public final FlushModeType getFlushMode() {
		if (flushOnCommit)
			return FlushModeType.COMMIT;
		else
			return FlushModeType.AUTO;
	}

	@Override
	public final EntityManagerFactory getEntityManagerFactory() {
		return (EntityManagerFactory) factory;
	}

	@Override
	public final Object getDelegate() {
		return this;
	}

	@Override
	public final <T> T unwrap(Class<T> cls) {
		// Only this object can be returned: unwrap(EntityManager.class) gives this, while
		// unwrap(String.class) raises INVALID_UNWRAP, which then passes through onObjectDBError.
		try {
			ErrorHandler.assertNotNull(cls);
			if (cls.isInstance(this))
				return (T) this;
			throw Messages.INVALID_UNWRAP.create(cls.getName(), "EntityManager");
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final EntityTransaction getTransaction() {
		// The manager is its own transaction, so begin, commit and rollback on the returned value
		// act on this context's state.
		return this;
	}

	@Override
	public final Metamodel getMetamodel() {
		assertOpen("access Metamodel");
		try {
			return getEntityManagerFactory().getMetamodel();
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final CriteriaBuilder getCriteriaBuilder() {
		assertOpen("access CriteriaBuilder");
		try {
			return getEntityManagerFactory().getCriteriaBuilder();
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final void begin() {
		try {
			beginTransaction();
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final void commit() {
		// Catches Throwable, not just RuntimeException, so any failure during commit is wrapped as
		// COMMIT_FAILED carrying the original message.
		try {
			commitTransaction();
		}
		catch (Throwable e) {
			throw onObjectDBError(Messages.COMMIT_FAILED.wrap(e, e.getMessage()));
		}
	}

	@Override
	public final void rollback() {
		try {
			rollbackTransaction();
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final void joinTransaction() {
		joinTransaction(false);
	}

	/**
	 * Acts only when the factory is an EMF. In quiet mode a missing or non-joinable manager
	 * returns silently; otherwise a missing manager raises JOIN_RESOURCE_LOCAL for resource-local
	 * units and NO_TRANSACTION_MANAGER for the rest.
	 */
	void joinTransaction(boolean quiet) {
		if (factory instanceof EMF)
			try {
				TransactionManagerAdapter tm = ((EMF) factory).getTransactionManager();
				if (tm == null) {
					if (quiet)
						return;
					if (transactionType == PersistenceUnitTransactionType.RESOURCE_LOCAL)
						throw Messages.JOIN_RESOURCE_LOCAL.create();
					else
						throw Messages.NO_TRANSACTION_MANAGER.create();
				}
				if (quiet && !tm.isJoinable())
					return;
				// Registration with the manager comes before the local transaction begins.
				tm.join(this);
				beginTransaction();
			}
			catch (RuntimeException e) {
				throw onObjectDBError(e);
			}
	}

	@Override
	public final void beforeCompletion() {
		try {
			// completing is set only after the flush succeeds; if flush throws, it stays
			// unchanged.
			flush(false);
			completing = true;
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final void afterCompletion(int status) {
		try {
			// Only STATUS_COMMITTED commits; every other status, including rolled back or unknown,
			// rolls back.
			if (status == Status.STATUS_COMMITTED)
				commitTransaction();
			else
				rollbackTransaction();
			completing = false;
			if (closeAfterCompletion) {
				// The flag is cleared before close runs, so the deferred close happens once per
				// completion.
				closeAfterCompletion = false;
				close();
			}
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final synchronized void persist(Object entity) {
		ErrorHandler.assertNotNull(entity);
		try {
			super.persistObject(entity, 2);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final synchronized void remove(Object entity) {
		ErrorHandler.assertNotNull(entity);
		try {
			// Writability is checked before the RemoveOperation is built, so no removal starts
			// when the check fails.
			assertWritable("remove an entity object");
			new RemoveOperation(this).execute(entity);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final synchronized void clear() {
		try {
			clearContext();
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final void detach(Object entity) {
		ErrorHandler.assertNotNull(entity);
		try {
			new DetachOperation(this).execute(entity);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final synchronized <T> T merge(T entity) {
		ErrorHandler.assertNotNull(entity);
		try {
			assertOpen("merge an entity object");
			// checkMerge runs before the operation is created; a merge object is built per call.
			checkMerge(entity);
			MergeOperation op = new MergeOperation(this);
			return (T) op.merge(entity);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final <T> T find(Class<T> entityClass, Object primaryKey) {
		return find(entityClass, primaryKey, (LockModeType) null, null);
	}

	@Override
	public final <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties) {
		return find(entityClass, primaryKey, null, properties);
	}

	@Override
	public final <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode) {
		return find(entityClass, primaryKey, lockMode, null);
	}

	@Override
	public final synchronized <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode,
			Map<String, Object> properties) {
		ErrorHandler.assertNotNull(entityClass);
		ErrorHandler.assertNotNull(primaryKey);
		try {
			// The overloads pass null for the lock mode or properties they lack; null properties
			// keep the request's own defaults for cache modes and timeout.
			assertOpen("find an entity object");
			if (primaryKey == null)
				throw Messages.INVALID_ARGUMENT.create("null", "a primary key");
			LoadRequest req = new LoadRequest();
			EntityType type = getEntityType(entityClass, primaryKey);
			// When the same object is given as both class and key, null is returned after the type
			// lookup and nothing is loaded.
			if (entityClass == primaryKey)
				return null;
			req.typeId = type.getId();
			req.keyValue = getKeyFor(type, primaryKey);
			// The request accepts an instance of a subclass for the key and loads it from storage
			// when it is not already in the context.
			req.allowSubtypes = true;
			req.loadIfAbsent = true;
			if (properties != null) {
				// Each cache mode is read from the map even if absent, so a missing key sets that
				// mode to null in the request.
				req.retrieveMode = (CacheRetrieveMode) properties.get("javax.persistence.cache.retrieveMode");
				req.storeMode = (CacheStoreMode) properties.get("javax.persistence.cache.storeMode");
				req.lockTimeout = getLockTimeout(properties);
			}
			req.lockMode = LockModeMapper.fromJpa(lockMode);
			req.options = findOptions;
			return (T) findWith(req);
		}
		catch (UserException e) {
			// A not-found error becomes a null result; any other user error is passed to
			// onObjectDBError.
			if (Messages.ENTITY_NOT_FOUND.matches(e))
				return null;
			throw onObjectDBError(e);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	/**
	 * Returns -1 when there is no map or no timeout key; an Integer 500 or a String "500" both
	 * yield 500.
	 */
	int getLockTimeout(Map<String, Object> properties) {
		if (properties != null) {
			Object timeout = properties.get("javax.persistence.lock.timeout");
			if (timeout != null)
				return Integer.parseInt(String.valueOf(timeout));
		}
		return -1;
	}

	@Override
	public final synchronized <T> T getReference(Class<T> entityClass, Object key) {
		ErrorHandler.assertNotNull(entityClass);
		ErrorHandler.assertNotNull(key);
		try {
			assertOpen("find an entity object");
			return (T) super.loadReference(entityClass, key, false);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final synchronized boolean contains(Object entity) {
		ErrorHandler.assertNotNull(entity);
		try {
			ObjectId id = getEntity(entity);
			// An entity that is known but owned by another context gives false, as does an unknown
			// entity.
			return id != null && id.getManager() == this;
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public void refresh(Object entity) {
		refresh(entity, null, null);
	}

	@Override
	public final void refresh(Object entity, LockModeType lockMode) {
		refresh(entity, lockMode, null);
	}

	@Override
	public final void refresh(Object entity, Map<String, Object> properties) {
		refresh(entity, null, properties);
	}

	@Override
	public final synchronized void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties) {
		ErrorHandler.assertNotNull(entity);
		try {
			assertOpen("refresh an entity object");
			// Starts from the context-wide store mode and overrides it only with a non-null value
			// from the properties.
			CacheStoreMode storeMode = super.storeMode;
			if (properties != null) {
				Object tmp = properties.get("javax.persistence.cache.storeMode");
				if (tmp != null)
					storeMode = (CacheStoreMode) tmp;
			}
			int lockTimeout = getLockTimeout(properties);
			new RefreshOperation(this, LockModeMapper.fromJpa(lockMode), lockTimeout, storeMode).execute(entity);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final void lock(Object entity, LockModeType lockMode) {
		lock(entity, lockMode, null);
	}

	@Override
	public final synchronized void lock(Object entity, LockModeType lockMode, Map<String, Object> properties) {
		ErrorHandler.assertNotNull(entity);
		try {
			ObjectId entityId = findEntity(entity);
			// Unknown objects and embeddable objects cannot be locked and raise a state-mismatch
			// error.
			if (entityId == null || entityId.getType().isEmbeddable())
				throw newExceptionStateMismatch("lock a non entity object", entity);
			int lockTimeout = getLockTimeout(properties);
			lockEntity(entityId, LockModeMapper.fromJpa(lockMode), lockTimeout);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final LockModeType getLockMode(Object entity) {
		ErrorHandler.assertNotNull(entity);
		try {
			ObjectId entityId = findEntity(entity);
			// Objects not known to this context raise NOT_MANAGED instead of returning a mode.
			if (entityId == null)
				throw Messages.NOT_MANAGED.create("get lock mode").withObject(entity);
			return LockModeMapper.toJpa(entityId.getLockMode());
		}
		catch (RuntimeException e) {
            e.printStackTrace();
			throw onObjectDBError(e);
		}
	}

	@Override
	public final synchronized Query createNamedQuery(String name) {
		assertOpen("create a query");
		ErrorHandler.assertNotNull(name);
		// The untyped form delegates with Object.class as the result type.
		return createNamedQuery(name, Object.class);
	}

	@Override
	public final <X> TypedQuery<X> createNamedQuery(String name, Class<X> resultClass) {
		assertOpen("create a query");
		ErrorHandler.assertNotNull(name);
		ErrorHandler.assertNotNull(resultClass);
		try {
			// The result class is registered before the named definition is looked up, then the
			// query is built from the definition's text.
			loadResultType(resultClass);
			QueryDef qd = store.getQueryDef(name, null);
			JdoQuery<X> q = new JdoQuery<X>(qd.getQueryText(), this, resultClass);
			FastHashMap hints = qd.getHints();
			// Hints are applied only when the definition has a non-empty hint map.
			if (hints != null && !hints.isEmpty())
				q.applyHints(hints);
			return q;
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final synchronized Query createQuery(String jpqlQuery) {
		assertOpen("create a query");
		ErrorHandler.assertNotNull(jpqlQuery);
		return createQuery(jpqlQuery, Object.class);
	}

	@Override
	public final <X> TypedQuery<X> createQuery(String jpqlQuery, Class<X> resultClass) {
		assertOpen("create a query");
		ErrorHandler.assertNotNull(jpqlQuery);
		ErrorHandler.assertNotNull(resultClass);
		try {
			// Registration of the result class is skipped once typesLoaded is set.
			if (!typesLoaded)
				loadResultType(resultClass);
			return new JdoQuery<X>(jpqlQuery, this, resultClass);
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	void loadResultType(Class resultClass) {
		// Any class name starting with "java", including javax classes, is skipped; a class named
		// app.Item is registered.
		if (!resultClass.getName().startsWith("java"))
			store.registerClass(resultClass);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public final <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
		assertOpen("create a query");
		ErrorHandler.assertNotNull(criteriaQuery);
		JpqlWriter writer = new JpqlWriter(true, true);
		((CriteriaQueryImpl) criteriaQuery).writeJpql(writer);
		String jpqlQuery = writer.toString();
		JdoQuery<T> q = new JdoQuery(jpqlQuery, this, criteriaQuery.getResultType());
		// Literals collected while writing JPQL are bound in order as $$cmlp1, $$cmlp2 and so on;
		// two literals give $$cmlp1 and $$cmlp2.
		Object[] variableValues = writer.getLiterals();
		if (variableValues != null)
			for (int i = 0; i < variableValues.length; i++)
				q.setLiteralParameter("$$cmlp" + (i + 1), variableValues[i]);
		return q;
	}

	@Override
	public final Query createNativeQuery(String sqlString) {
		try {
			// Native queries always fail with UnsupportedOperationException, passed through
			// onObjectDBError.
			throw new UnsupportedOperationException();
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final Query createNativeQuery(String sqlString, String resultSetMapping) {
		try {
			throw new UnsupportedOperationException();
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	@Override
	public final Query createNativeQuery(String sqlString, Class resultClass) {
		try {
			throw new UnsupportedOperationException();
		}
		catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	/**
	 * The lifecycle hooks map to event numbers 1 to 7 in order: prePersist, postPersist,
	 * preRemove, postRemove, preUpdate, postUpdate, postLoad; postLoad passes 7 whatever filtered
	 * is.
	 */
	@Override
	public void prePersist(Object entity, EntityType type) {
		fireListeners(1, entity, type);
	}

	@Override
	public void postPersist(Object entity, EntityType type) {
		fireListeners(2, entity, type);
	}

	@Override
	public void preRemove(Object entity, EntityType type) {
		fireListeners(3, entity, type);
	}

	@Override
	public void postRemove(Object entity, EntityType type) {
		fireListeners(4, entity, type);
	}

	@Override
	public void preUpdate(Object entity, EntityType type) {
		fireListeners(5, entity, type);
	}

	@Override
	public void postUpdate(Object entity, EntityType type) {
		fireListeners(6, entity, type);
	}

	@Override
	public void postLoad(Object entity, EntityType type, boolean filtered) {
		fireListeners(7, entity, type);
	}

	// Runs the type's lifecycle listeners; a failure marks the active transaction for rollback
	void fireListeners(int event, Object entity, EntityType type) {
		// Since && binds tighter than ||, every event is skipped while bulkRunning is positive,
		// and events 4 to 6 are also skipped for entities in bulkChanged; preUpdate (5) on such an
		// entity is skipped, but prePersist (1) still fires.
		if (bulkRunning > 0 || event >= 4 && event <= 6 && bulkChanged.containsKey(entity))
			return;
		try {
			// Synthetic types and types without an Accessor run no listener.
			if (!type.isSynthetic()) {
				Accessor f = type.getAccessor();
				if (f != null)
					f.execute(event, entity);
			}
		}
		catch (RuntimeException e) {
			// The rollback mark is set only inside an active transaction, and the original
			// exception is rethrown unchanged.
			if (isActive())
				setRollbackOnly();
			throw e;
		}
	}

	@Override
	public boolean isJoinedToTransaction() {
		// This and the methods below throw UnsupportedOperationException directly, without going
		// through onObjectDBError.
		throw new UnsupportedOperationException();
	}

	@Override
	public StoredProcedureQuery createStoredProcedureQuery(String procedureName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public StoredProcedureQuery createNamedStoredProcedureQuery(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public StoredProcedureQuery createStoredProcedureQuery(String procedureName, Class... resultClasses) {
		throw new UnsupportedOperationException();
	}

	@Override
	public StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Query createQuery(CriteriaUpdate updateQuery) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Query createQuery(CriteriaDelete deleteQuery) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> EntityGraph<T> createEntityGraph(Class<T> rootType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EntityGraph<?> createEntityGraph(String graphName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EntityGraph<?> getEntityGraph(String graphName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> List<EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) {
		throw new UnsupportedOperationException();
	}

}
