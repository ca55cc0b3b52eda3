/*
 * Implements the JDO persistence manager and its transaction in one object on top of EMImpl, so
 * currentTransaction() returns this and both views share the same open state, status table, load
 * queue and fetch plan. Most public operations first assert that the manager is open or writable,
 * then delegate to the inherited persist, delete, load and refresh machinery, and pass any
 * RuntimeException through the inherited error converter. Bulk operations gather per-object
 * failures into an ArrayListSet, queue loads so that loadQueue.run() or runQueuedLoads() executes
 * once, and then throw a single multi-operation exception. Lifecycle hooks called by the inherited
 * engine dispatch to a JdoListenerManager and to the JDO callback interfaces an object implements.
 * The option setters accept only the values the engine supports.
 */
package com.fenvedex.jdo;

import com.fenvedex.OID;
import com.fenvedex.jpa.EMF;
import com.fenvedex.jpa.EMImpl;
import com.fenvedex.cache.ArrayListSet;
import com.fenvedex.cache.DetachOperation;
import com.fenvedex.cache.ObjectId;
import com.fenvedex.cache.RemoveOperation;
import com.fenvedex.cache.MakeTransientOperation;
import com.fenvedex.cache.CommitEvent;
import com.fenvedex.cache.ExtentImpl;
import com.fenvedex.cache.FetchGroupSet;
import com.fenvedex.cache.FetchPlanImpl;
import com.fenvedex.cache.Generator;
import com.fenvedex.cache.FastHashMap;
import com.fenvedex.cache.InternalException;
import com.fenvedex.cache.JdoExceptionBuilder;
import com.fenvedex.cache.LoadRequest;
import com.fenvedex.cache.Messages;
import com.fenvedex.cache.ManagerFactory;
import com.fenvedex.cache.PersistenceHelper;
import com.fenvedex.cache.QueryDef;
import com.fenvedex.cache.LoadStatus;
import com.fenvedex.cache.Storage;
import com.fenvedex.cache.ObjectStore;
import com.fenvedex.cache.FieldMapping;
import com.fenvedex.cache.EntityType;
import com.fenvedex.cache.UserException;
import com.fenvedex.cache.Value;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Trackable;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.jdo.Extent;
import javax.jdo.FetchGroup;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.ObjectState;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.identity.ByteIdentity;
import javax.jdo.identity.CharIdentity;
import javax.jdo.identity.IntIdentity;
import javax.jdo.identity.LongIdentity;
import javax.jdo.identity.ObjectIdentity;
import javax.jdo.identity.ShortIdentity;
import javax.jdo.identity.SingleFieldIdentity;
import javax.jdo.identity.StringIdentity;
import javax.jdo.listener.AttachCallback;
import javax.jdo.listener.ClearCallback;
import javax.jdo.listener.DeleteCallback;
import javax.jdo.listener.DetachCallback;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.jdo.listener.LoadCallback;
import javax.jdo.listener.StoreCallback;
import javax.jdo.spi.JDOImplHelper;
import javax.persistence.CacheRetrieveMode;
import javax.transaction.Synchronization;

/**
 * JDO PersistenceManager and Transaction implementation.
 */
public final class PMImpl extends EMImpl implements PersistenceManager, Transaction {

	/**
	 * When the factory is a PMF whose listener manager exists, this manager gets its own
	 * JdoListenerManager built from the factory's one. With no factory listeners the field stays
	 * null until addInstanceLifecycleListener creates it, so every hook below tests it for null
	 * before firing.
	 */
	public PMImpl(final ManagerFactory factory, final Storage storage, final ObjectStore store) {
		super(factory, storage, store);
		if ((factory != null) && (factory instanceof PMF)) {
			final JdoListenerManager listenerManager = ((PMF) factory).m_listenerManager;
			if (listenerManager != null) {
				m_listenerManager = new JdoListenerManager(listenerManager);
			}
		}
	}
	
	/**
	 * Answers by the kind of inherited error handler rather than by the factory type, unlike
	 * isJpa, which tests whether the factory is an EMF.
	 */
	public boolean isJdo() {
		return errorHandler instanceof JdoExceptionBuilder;
	}

	static {
		try {
			// Registering PersistenceHelper.INSTANCE lets JDOHelper answer state queries for these objects, including
			// the getObjectState call in getManagedObjects.
			JDOImplHelper.getInstance().addStateInterrogation(PersistenceHelper.INSTANCE);
		}
		catch (final Throwable t) {
			// a registration failure is only reported
			t.printStackTrace();
		}
	}

	// ------------------------------------------------
	// PersistenceManager implementation
	// ------------------------------------------------

	public PersistenceManagerFactory getPersistenceManagerFactory() {
		// The inherited factory is returned through a plain cast to the JDO factory interface.
		return (PersistenceManagerFactory) factory;
	}

	public PersistenceManager getPersistenceManager() {
		return this;
	}

	/**
	 * Because this class implements Transaction itself, the transaction is the manager; the only
	 * work is the open check, whose failure goes through the error converter.
	 */
	public Transaction currentTransaction() {
		try {
			assertOpen("obtain a transaction");
			return this;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public JDOConnection getDataStoreConnection() {

		// Direct datastore connections are not offered in any state, so every call throws
		// JDOUnsupportedOptionException.
		throw new JDOUnsupportedOptionException();
	}

	public synchronized <TOBJ> TOBJ newInstance(final Class<TOBJ> cls) {

		// After the open check, the object is created by the type that the store keeps for cls,
		// and the result is cast to the requested class.
		try {
			assertOpen("construct a transient object");
			return (TOBJ) store.getType(cls).newInstance();
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public synchronized <TOBJ> TOBJ makePersistent(final TOBJ po) {

		// The writable check runs before the null test, so a null argument still fails on a closed
		// or read-only manager; otherwise null simply returns null.
		try {
			assertWritable("persist an object");
			if (po == null) {
				return null;
			} else {
				// The object's own monitor is held as well as this manager's monitor while
				// persistObject runs with its second argument of 1.
				synchronized (po) {
					return (TOBJ) super.persistObject(po, 1);
				}
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public synchronized <TOBJ> TOBJ[] makePersistentAll(final TOBJ... appobjs) {

		try {
			assertWritable("persist entities");

			final int num = appobjs.length;
			// The result array is created with the runtime component type of the argument array,
			// so the cast back to TOBJ[] holds for callers passing a typed array. A null element
			// leaves a null slot.
			Object[] appOids = (Object[]) java.lang.reflect.Array.newInstance(appobjs.getClass().getComponentType(), num);
			ArrayListSet exceptionSet = null;
			for (int i = 0; i < num; i++) {
				try {
					final Object o = appobjs[i];
					if (o != null) {
						appOids[i] = persistObject(o, 1);
					}
				} catch (RuntimeException ex) {
					// A failing element does not stop the loop. For example, with three objects
					// where the second fails, the first and third are still persisted and then one
					// MULTI_OPERATION_FAILED exception holding the single failure is thrown,
					// discarding the result array.
					exceptionSet = addException(exceptionSet, ex);
				}
			}

			if (exceptionSet != null) {
				throw newMultiOperationException("persist multiple entities", exceptionSet);
			}

			return (TOBJ[]) appOids;

		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public <TOBJ> Collection<TOBJ> makePersistentAll(final Collection<TOBJ> pcs) {

		// toArray() yields an Object[], so the array form builds an Object[] result, which is
		// wrapped as a fixed-size list. A null collection fails here before any check runs.
		return (Collection<TOBJ>) Arrays.asList(makePersistentAll(pcs.toArray()));
	}

	public synchronized void deletePersistent(final Object pc) {

		try {
			// Deletion requires a writable manager; the actual removal and its cascade are left to
			// the inherited deleteObject.
			assertWritable("delete persistent object");
			super.deleteObject(pc);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public synchronized void deletePersistentAll(final Object... pcs) {

		try {
			assertWritable("delete persistent entities");

			final int num = pcs.length;
			// eoids is presized to the argument count but receives only the objects accepted by
			// startDelete, in argument order.
			final ArrayListSet eoids = new ArrayListSet(num);
			ArrayListSet exceptionSet = null;
			// The first pass runs between beginBatch() and endBatch(). endBatch() runs in the finally block even when
			// applyBatch(5) throws. Objects for which startDelete returns false do not reach the second pass.
			beginBatch();
			try {
				for (int i = 0; i < num; i++) {
					try {
						final Object o = pcs[i];
						if (o != null) {
							final ObjectId eid = getEntity(o);
							if (startDelete(o, eid)) {
								eoids.add(o);
							}
						}
					} catch (RuntimeException ex) {
						exceptionSet = addException(exceptionSet, ex);
					}
				}

				// The batch is applied after the whole first pass, so objects whose startDelete
				// failed are simply absent from it.
				applyBatch(5);
			} finally {
				endBatch();
			}

			// The second pass runs RemoveOperation on each collected object, outside the beginBatch()/endBatch() bracket. A
			// failure on one object does not stop the rest, and calls already made are not undone
			// when the aggregated exception is thrown.
			final int size = eoids.size();
			for (int i = 0; i < size; i++) {
				try {
					final Object o = eoids.get(i);
					new RemoveOperation(this).execute(o);
				} catch (RuntimeException ex) {
					exceptionSet = addException(exceptionSet, ex);
				}
			}

			if (exceptionSet != null) {
				throw newMultiOperationException("delete multiple entities", exceptionSet);
			}

		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	/**
	 * Converts to an array so that deletion goes through the two-pass bulk form and its aggregated
	 * errors.
	 */
	public void deletePersistentAll(final Collection objs) {

		deletePersistentAll(objs.toArray());
	}

	/**
	 * Nothing here checks whether the manager is open; that is left to the called lookup.
	 */
	public synchronized <T> T getObjectById(final Class<T> cls, final Object key) {

		try {
			// A String key with no class goes through getObjectByStringId(). Every other combination goes through loadReference
			// with validation on.
			if ((cls == null) && (key instanceof String)) {
				return (T) getObjectByStringId((String) key);
			} else {
				return (T) super.loadReference(cls, key, true);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public synchronized Object getObjectById(final Object oid, final boolean validate) {

		try {
			// An OID carries a numeric type id that the store maps back to a class, so the lookup
			// gets both the class and the object id.
			if (oid instanceof OID) {
				final OID id = (OID) oid;
				return super.loadReference(store.getClassById(id.getTypeId()), id.getObjectId(), validate);
			} else if (oid instanceof SingleFieldIdentity) {
				// A standard single-field identity already names its target class, so its key is
				// unwrapped with getKeyAsObject before the lookup.
				final SingleFieldIdentity sfi = (SingleFieldIdentity) oid;
				return super.loadReference(sfi.getTargetClass(), sfi.getKeyAsObject(), validate);
			}
			// Any other id object goes to loadReference with no class, leaving it to resolve the
			// key alone.
			return super.loadReference(null, oid, validate);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Object getObjectById(final Object oid) {

		// Validation defaults to true, matching the one-argument lookup by class.
		return getObjectById(oid, true);
	}

	public synchronized Object[] getObjectsById(final Object[] oids, final boolean validate) {

		try {
			ArrayListSet exceptionSet = null;
			final int num = oids.length;
			// result has one slot per id in the same order; a slot whose lookup failed stays null
			// and its exception is collected.
			final Object[] result = new Object[num];

			for (int i = 0; i < num; i++) {
				try {
					result[i] = getObjectById(oids[i], validate);
				} catch (RuntimeException ex) {
					exceptionSet = addException(exceptionSet, ex);
				}
			}

			// runQueuedLoads() runs once, after every id has been looked up and before ensureLoaded() is called on the
			// results, not once per id.
			runQueuedLoads();

			// Only non-null results are made fully loaded, so a failed or missing id neither stops
			// nor reloads the others.
			for (int i = 0; i < num; i++) {
				try {
					if (result[i] != null) {
						findEntity(result[i]).ensureLoaded();
					}
				} catch (RuntimeException ex) {
					exceptionSet = addException(exceptionSet, ex);
				}
			}

			if (exceptionSet != null) {
				throw newMultiOperationException("find multiple entities", exceptionSet);
			}

			// The array is returned only when no lookup or load failed; otherwise all results are
			// dropped in favour of the aggregated exception.
			return result;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Object[] getObjectsById(final boolean validate, final Object... oids) {

		return getObjectsById(oids, validate);
	}

	public Object[] getObjectsById(final Object... oids) {

		return getObjectsById(oids, true);
	}

	public Collection getObjectsById(final Collection oids, final boolean validate) {

		// A null collection gives null here, while a null array reaching the array form fails at
		// oids.length and surfaces through the error converter.
		return oids == null ? null : Arrays.asList(getObjectsById(oids.toArray(), validate));
	}

	public Collection getObjectsById(final Collection oids) {

		return getObjectsById(oids, true);
	}

	public final synchronized Object getObjectId(final Object pc) {

		try {
			final ObjectId eid = getEntity(pc);
			if (eid == null) {
				return null;
			}
			// The identity is built by the manager that owns the entry, not necessarily this one,
			// so an object held by another PMImpl gets its id from that manager.
			final PMImpl em = (PMImpl) eid.getManager();
			return em.getObjectIdByInfo(eid);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Object getTransactionalObjectId(final Object pc) {

		// No separate transactional identity is kept, so this returns the same value as
		// getObjectId.
		return getObjectId(pc);
	}

	public final Object getObjectIdByInfo(final ObjectId eid) {

		// Only an entry whose status passes isPersistent() yields an id. Any other entry gives null.
		if (eid.getStatus().isPersistent()) {
			final Value key = eid.obtainPrimaryKey();
			// The identity is created by the entity type from the entry's primary key value, with
			// this manager passed along.
			return eid.getType().createIdentity(key, this);
		}

		return null;
	}

	public synchronized Class getObjectIdClass(final Class cls) {

		try {
			// The answer is null for a null class, a type that is not an entity, and a multi-field
			// key without a declared id class.
			if (cls == null) {
				return null;
			}

			final EntityType type = (EntityType) store.getType(cls);
			if (!type.isEntity()) {
				return null;
			}

			// A declared id class takes priority over every generated identity type.
			final Class idCls = type.getFieldSet().getIdClass();
			if (idCls != null) {
				return idCls;
			}

			final FieldMapping[] fields = type.getFieldSet().getKey().getMappings();
			if (fields.length == 0) {
				// An entity with no key fields is identified by the engine's own OID, built from
				// type id and numeric object id.
				return OID.class;
			} else if (fields.length > 1) {
				return null;
			}

			// The single key field's type id picks the identity class: -5 or -4 give ByteIdentity,
			// -9 or -8 ShortIdentity, -6 CharIdentity, -11 or -10 IntIdentity, -13 or -12
			// LongIdentity, and -25 StringIdentity. Any other id falls through to ObjectIdentity.
			switch (fields[0].getType().getId()) {
			case -5:
			case -4:
				return ByteIdentity.class;
			case -9:
			case -8:
				return ShortIdentity.class;
			case -6:
				return CharIdentity.class;
			case -11:
			case -10:
				return IntIdentity.class;
			case -13:
			case -12:
				return LongIdentity.class;
			case -25:
				return StringIdentity.class;
			}

			return ObjectIdentity.class;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public synchronized Object newObjectIdInstance(final Class cls, final Object keyString) {

		try {
			// getObjectIdClass already rejects a null class and non-entities, so a null here
			// returns null without trying any constructor.
			final Class idCls = getObjectIdClass(cls);
			if (idCls == null) {
				return null;
			} else if (idCls == OID.class) {
				final OType type = store.getType(cls);
				if (type.isEntity()) {
					// A Number key is used through longValue(), and anything else is parsed as
					// text; for example "42" gives new OID(typeId, 42), while "abc" raises
					// NumberFormatException, which is passed to the error converter.
					final long id = (keyString instanceof Number) ? ((Number) keyString).longValue() : Long
							.parseLong(String.valueOf(keyString));
					return new OID(type.getId(), id);
				}
			}

			try {
				// The (Class, String) constructor is tried first and the (String) constructor
				// second. When neither works, Messages.OBJECT_ID_FAILED is thrown with the class name. A null
				// keyString also ends there, because its NullPointerException is caught by the
				// same handlers.
				final Constructor constructor = idCls.getConstructor(new Class[] { Class.class, String.class });
				return constructor.newInstance(new Object[] { cls, keyString.toString() });
			}
			catch (final Exception ex) {
				try {
					final Constructor constructor = idCls.getConstructor(new Class[] { String.class });
					return constructor.newInstance(new Object[] { keyString.toString() });
				}
				catch (final Exception ex2) {
					// neither constructor is usable
				}
			}

			// Reached only after both constructor attempts failed; the class name is the message
			// argument.
			throw Messages.OBJECT_ID_FAILED.create(cls.getName());
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public synchronized void retrieve(final Object pc, final boolean useFetchPlan) {

		try {
			assertOpen("retrieve an object");

			// get entity data
			final ObjectId eid = getEntity(pc);
			if (eid == null) {
				return;
			}

			// check object loading state
			final LoadStatus status = eid.getStatus();
			// Statuses with isTransactional() or isDirty() need no load. A detached status is rejected with the
			// detached-object message.
			if (status.isTransactional() || status.isDirty()) {
				return;
			} else if (status.isDetached()) {
				throw eid.newExceptionStateMismatch("retrieve a detached object");
			}

			// load the object
			if (status.isHollow() || status.needsLoad() || (status.isPersistent() && (status != nontransactionalStatus))) {
				final LoadRequest lrq = new LoadRequest(eid);
				// Without useFetchPlan the load uses the plan holding only the "all" group, not
				// the current plan currentFetchPlan.
				lrq.fetchPlan = useFetchPlan ? currentFetchPlan : getPureAllFetchPlan();
				queueLoad(lrq);
				// The queue runs immediately, so the object's fields are loaded when retrieve
				// returns.
				loadQueue.run();
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public void retrieve(final Object pc) {

		// The one-argument form uses the plan with only the "all" group, not the current fetch
		// plan.
		retrieve(pc, false);
	}

	public synchronized void retrieveAll(final Object[] appcollection, final boolean useFetchPlan) {

		try {
			assertOpen("retrieve entities");
			// The plan is chosen once for the whole array, so every queued request uses the same
			// plan object.
			final FetchPlanImpl fetchPlan = useFetchPlan ? currentFetchPlan : getPureAllFetchPlan();
			ArrayListSet exceptionSet = null;
			for (final Object o : appcollection) {
				if (o != null) {
					final ObjectId eid = getEntity(o);
					if (eid != null) {
						final LoadStatus status = eid.getStatus();
						if (status.isTransactional() || status.isDirty()) {
							continue;
						} else if (status.isDetached()) {
							// Unlike retrieve, a detached object here adds an exception to the set
							// instead of throwing, so the remaining objects are still examined.
							exceptionSet = addException(exceptionSet, eid.newExceptionStateMismatch("retrieve a detached object"));
						} else if (status.isHollow() || status.needsLoad() || (status.isPersistent() && (status != nontransactionalStatus))) {
							final LoadRequest lrq = new LoadRequest(eid);
							lrq.fetchPlan = fetchPlan;
							queueLoad(lrq);
						}
					}
				}
			}

			// loadQueue.run() runs once, after all loads are queued and before the aggregated exception is
			// thrown, so valid objects are still loaded when others fail.
			loadQueue.run();
			if (exceptionSet != null) {
				throw newMultiOperationException("retrieve multiple entities", exceptionSet);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public void retrieveAll(final boolean useFetchPlan, final Object... pcs) {

		retrieveAll(pcs, useFetchPlan);
	}

	public void retrieveAll(final Object... pcs) {

		retrieveAll(pcs, false);
	}

	public void retrieveAll(final Collection pcs, final boolean useFetchPlan) {

		retrieveAll(pcs.toArray(), useFetchPlan);
	}

	public void retrieveAll(final Collection pcs) {

		retrieveAll(pcs.toArray());
	}

	FetchPlanImpl getPureAllFetchPlan() {

		// The cached plan is compared by reference with the current fetchGroups. It is rebuilt whenever fetchGroups
		// has been replaced since it was made, as getFetchGroup does, so it always wraps the
		// current fetchGroups.
		if ((m_pureAllFetchPlan == null) || (m_pureAllFetchPlan.getGroupSet() != fetchGroups)) {
			m_pureAllFetchPlan = new FetchPlanImpl(this, fetchGroups);
			// The "all" group is added only when the plan is rebuilt; later calls reuse the same
			// plan object as long as fetchGroups is unchanged.
			m_pureAllFetchPlan.addGroup("all");
		}
		return m_pureAllFetchPlan;
	}

	public synchronized void refresh(final Object entity) {

		// With a JPA factory the inherited JPA refresh runs with its own error handling; otherwise
		// refreshObject runs and its failures are converted here.
		if (isJpa()) {
			super.refresh(entity);
		} else {
			try {
				super.refreshObject(entity);
			} catch (final RuntimeException ex) {
				throw onObjectDBError(ex);
			}
		}
	}

	boolean isJpa() {

		// Decided by the factory class alone, regardless of which error handler is installed.
		return factory instanceof EMF;
	}

	synchronized public void refreshAll(final Object... objs) {

		try {
			assertOpen("refresh entities");

			if (objs == null) {
				// A null array fails with an empty NullPointerException inside the try, so it
				// reaches the caller through the error converter.
				throw new NullPointerException("");
			}

			ArrayListSet exceptionSet = null;
			for (final Object obj : objs) {
				if (obj != null) {
					final ObjectId eid = getEntity(obj);
					final LoadStatus status;
					// A transient object or one whose status is not persistent is collected as a
					// state-mismatch failure rather than thrown at once.
					if ((eid == null) || !(status = eid.getStatus()).isPersistent()) {
						exceptionSet = addException(exceptionSet, newExceptionStateMismatch(
								"refresh a transient object", obj));
					} else if (status.isDeleted() || status.isNew()) {
						// ignore
					} else {
						// prepare load request
						final LoadRequest lrq = new LoadRequest(eid);
						// BYPASS makes the load skip the shared cache, so refreshed values come
						// from storage rather than cached state.
						lrq.retrieveMode = CacheRetrieveMode.BYPASS;
						if (!status.isTransactional()) {
							// The current status is passed on only when isTransactional() is false.
							lrq.statusAfterLoad = status;
						}
						lrq.fetchPlan = currentFetchPlan;

						queueLoad(lrq);
					}
				}
			}

			// loadQueue.run() runs once for every queued request before any collected failure is thrown.
			loadQueue.run();
			if (exceptionSet != null) {
				throw newMultiOperationException("refresh multiple entities", exceptionSet);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public void refreshAll(final Collection objs) {

		if (objs == null) {
			// A null collection throws a raw NullPointerException here, outside any conversion,
			// unlike the array form.
			throw new NullPointerException();
		}
		refreshAll(objs.toArray());
	}

	public void refreshAll(final JDOException je) {

		// Every failed object found in the exception tree is refreshed through the collection
		// form, so a transient one among them produces a new multi-operation exception.
		final ArrayList failedObjects = new ArrayList(4);
		collectExceptionObjects(je, failedObjects);
		refreshAll(failedObjects);
	}
	
	/**
	 * Collects the failed objects of a JDO exception and of its nested JDO exceptions.
	 * 
	 * @param e the JDO exception
	 * @param objs the list to collect the objects in
	 */
	static void collectExceptionObjects(final JDOException e, final ArrayList objs) {
		final Object failedObject = e.getFailedObject();
		if (failedObject != null) {
			objs.add(failedObject);
		}
		
		// Traversal is depth first: a parent's failed object is added before those of its nested
		// exceptions, nested exceptions that are not JDOExceptions are skipped, and duplicates are
		// kept.
		final Throwable[] nested = e.getNestedExceptions();
		if (nested != null) {
			for (final Throwable throwable : nested) {
				if (throwable instanceof JDOException) {
					collectExceptionObjects((JDOException) throwable, objs);
				}
			}
		}
	}	

	synchronized public void refreshAll() {

		try {
			assertOpen("refresh entities");

			// Without an active transaction there are no transactional objects to refresh, so the
			// call returns quietly.
			if (isActive() == false) {
				return;
			}

			// The status table queues refreshes for its transactional entries, and the queue is
			// run right after so they complete before returning.
			statusTable.refreshTransactional();
			loadQueue.run();

		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	synchronized public void evict(final Object po) {

		try {
			assertOpen("evict an object");
			// A null argument is ignored after the open check.
			if (po != null) {
				evict0(po);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	void evict0(final Object obj) {

		final ObjectId eid = getEntity(obj);
		if (eid == null) {
			throw newExceptionStateMismatch("evict a transient object", obj);
		}

		final LoadStatus status = eid.getStatus();
		// New and dirty objects keep their state, since eviction would discard changes not yet
		// written; such calls return without error.
		if ((status == null) || !status.isPersistent() || status.isNew() || status.isDirty()) {
			// not evictable in its current state
			return;
		}

		// preClear(obj) fires the pre-clear listeners and jdoPreClear before the entry changes. If a
		// callback throws, eid.dropLoadedState() and setStatus are never reached.
		preClear(obj);
		// The loaded field state is dropped before the status switches to hollow.
		eid.dropLoadedState();
		eid.setStatus(statusTable.hollow);
	}

	synchronized public void evictAll(final Object... objs) {

		try {
			assertOpen("evict entities");

			if (objs == null) {
				// A null array gives a NullPointerException inside the try, so it is passed
				// through the error converter.
				throw new NullPointerException();
			}

			ArrayListSet exceptionSet = null;

			beginBatch();
			try {
				for (final Object o : objs) {
					if (o != null) {
						try {
							evict0(o);
						} catch (RuntimeException ex) {
							exceptionSet = addException(exceptionSet, ex);
						}
					}
				}

				// The batch is applied once after every object has been processed, and endBatch()
				// in the finally block closes it even if applying fails.
				applyBatch(7);
			} finally {
				endBatch();
			}

			if (exceptionSet != null) {
				throw newMultiOperationException("evict multiple entities", exceptionSet);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public void evictAll(final Collection objs) {

		// The null check here throws before conversion, mirroring refreshAll(Collection).
		if (objs == null) {
			throw new NullPointerException();
		}
		evictAll(objs.toArray());
	}

	public synchronized void evictAll(final Class cls, final boolean subclasses) {

		// The method itself has no try block; failures are aggregated and converted by the array
		// form it calls.
		final ArrayListSet objects = new ArrayListSet(4);
		// Matches are gathered from both statusTable.clean and statusTable.nontransactional and then
		// evicted through the bulk form, so per-object failures are aggregated there.
		statusTable.clean.collectObjects(cls, subclasses, objects);
		statusTable.nontransactional.collectObjects(cls, subclasses, objects);
		evictAll(objects.toArray());
	}

	public void evictAll(final boolean subclasses, final Class cls) {

		evictAll(cls, subclasses);
	}

	synchronized public void evictAll() {

		try {
			assertOpen("evict entities");

			// With no active transaction the call is a silent no-op, even if nontransactional
			// objects are cached.
			if (isActive() == false) {
				return;
			}

			// Only the clean and nontransactional sets are evicted; dirty and new objects are left
			// untouched.
			statusTable.clean.evictAll(false);
			statusTable.nontransactional.evictAll(false);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	synchronized public void makeTransactional(final Object po) {

		try {
			assertOpen("make an object transactional");
			// The single-object form passes true, so any load it queues runs before returning.
			makeTransactional0(po, true);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	void makeTransactional0(final Object obj, final boolean synch) {

		if (obj == null) {
			return;
		}

		final ObjectId eid = getEntity(obj);
		if (eid == null) {
			// register the transient object as a new entry
			final EntityType type = store.getEntityTypeOf(obj);
			final ObjectId newEid = new ObjectId(this, type);
			newEid.setObject(obj);
			addEntry(obj, newEid);
			// A Trackable object gets state statusTable.transientCleanEnhanced and any other object gets
			// statusTable.transientClean. The entry is registered with keyIndex only when a primary key
			// is already set.
			newEid.setStatus((obj instanceof Trackable) ? statusTable.transientCleanEnhanced : statusTable.transientClean);
			if (newEid.getPrimaryKey() != null) {
				keyIndex.add(newEid);
			}
			newEid.saveLoadedState(null, false);
		} else {
			// Only objects that already have an entry need a writable manager; registering a
			// transient object needs just the caller's open check.
			assertWritable("make object transactional");

			final LoadStatus status = eid.getStatus();
			// Only a clean object that fails isTransactional() is loaded, using plan currentFetchPlan with
			// statusTable.clean as the requested state.
			if (!eid.isDirty() && !status.isTransactional()) {
				final LoadRequest lrq = new LoadRequest(eid);
				lrq.statusAfterLoad = statusTable.clean;
				lrq.fetchPlan = currentFetchPlan;
				queueLoad(lrq);
				// makeTransactionalAll passes false and calls runQueuedLoads() once after its loop, instead of
				// calling loadQueue.run() for each object.
				if (synch) {
					loadQueue.run();
				}
			}
		}
	}

	synchronized public void makeTransactionalAll(final Object... objs) {

		try {
			assertOpen("make entities transactional");

			for (final Object o : objs) {
				// Null elements are skipped inside makeTransactional0, and there is no per-object
				// aggregation: the first failure stops the loop before runQueuedLoads() runs.
				makeTransactional0(o, false);
			}

			runQueuedLoads();
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public void makeTransactionalAll(final Collection objs) {

		makeTransactionalAll(objs.toArray());
	}

	synchronized public void makeNontransactional(final Object po) {

		try {
			assertOpen("make an object non transactional");
			// A null argument is ignored; any other object must already have an entry.
			if (po != null) {
				makeNontransactional0(po);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	void makeNontransactional0(final Object obj) {

		final ObjectId eid = getEntity(obj);
		if (eid == null) {
			throw newExceptionStateMismatch("make a transient object nontransactional", obj);
		}

		final LoadStatus status = eid.getStatus();
		// The order matters: a dirty object is rejected before its transactional state is looked
		// at.
		if (eid.isDirty()) {
			throw eid.newExceptionStateMismatch("make a dirty object nontransactional");
		} else if (!status.isTransactional()) {
			// nothing to do
		} else if (!status.isPersistent()) {
			// A transactional object that is not persistent leaves the context entirely, while a
			// persistent one stays managed and only moves to one of the two nontransactional
			// statuses chosen by isLoaded().
			eid.removeFromContext(false);
		} else if (eid.isLoaded()) {
			eid.setStatus(statusTable.nontransactionalHollow);
		} else {
			eid.setStatus(statusTable.nontransactional);
		}
	}

	synchronized public void makeNontransactionalAll(final Object... objs) {

		try {
			assertOpen("make entities non transactional");
			ArrayListSet exceptionSet = null;

			beginBatch();
			try {
				for (final Object o : objs) {
					if (o != null) {
						try {
							makeNontransactional0(o);
						} catch (RuntimeException ex) {
							exceptionSet = addException(exceptionSet, ex);
						}
					}
				}
				// As in evictAll, one batch application follows the loop and the finally block
				// always ends the batch.
				applyBatch(7);
			} finally {
				endBatch();
			}

			if (exceptionSet != null) {
				throw newMultiOperationException("make multiple entities nontransactional", exceptionSet);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public void makeNontransactionalAll(final Collection objs) {

		makeNontransactionalAll(objs.toArray());
	}

	/**
	 * The flag m selects the deep form, which loads hollow objects and then cascades through
	 * MakeTransientOperation; with false only the object itself is detached from the context.
	 */
	synchronized public void makeTransient(final Object po, final boolean m) {

		try {
			assertOpen("make an object transient");

			if (po == null) {
				return;
			}

			final ObjectId eid = getEntity(po);
			if (eid == null) {
				// For an object with no entry, the result of store.getEntityTypeOf is discarded and nothing else
				// changes.
				store.getEntityTypeOf(po);
				return;
			} else if (m) {

				// queueLoadIfHollow() and loadQueue.run() run only when isActive() or nontransactionalRead
				// holds, and always before makeTransient0 and the cascade.
				if (isActive() || nontransactionalRead) {
					queueLoadIfHollow(po);
					loadQueue.run();
				}

				// make transient
				makeTransient0(eid);

				// cascade
				new MakeTransientOperation(this).cascade(po, eid.getType());

			} else {
				// The shallow form performs neither a load nor a cascade.
				makeTransient0(eid);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public void makeTransient0(final ObjectId eid) {

		if (eid == null) {
			return;
		}
		final LoadStatus status = eid.getStatus();
		// A null status, or one failing isPersistent(), leaves the object untouched. Objects in isDirty() or isDetached()
		// state are rejected, and all others go through eid.removeFromContext(false).
		if ((status != null) && status.isPersistent()) {
			if (eid.getStatus().isDirty()) {
				throw eid.newExceptionStateMismatch("make a dirty object transient");
			} else if (status.isDetached()) {
				throw eid.newExceptionStateMismatch("make a detached object transient");
			}
			eid.removeFromContext(false);
		}
	}

	synchronized public void makeTransient(final Object pc) {

		makeTransient(pc, false);
	}

	synchronized public void makeTransientAll(final Object[] pcs, final boolean useDeep) {

		try {
			assertOpen("make entities transient");

			final int num = pcs.length;
			// entityList receives only objects that have an entry; for the others the type lookup
			// still runs, and any exception it raises is collected like other failures.
			ArrayListSet entityList = new ArrayListSet(num);
			ArrayListSet exceptionSet = null;
			beginBatch();
			try {
				for (int i = 0; i < num; i++) {
					try {
						final Object po = pcs[i];
						if (po != null) {
							final ObjectId eid = getEntity(po);
							if (eid == null) {
								store.getEntityTypeOf(po);
							} else {
								entityList.add(po);
							}
						}
					} catch (RuntimeException ex) {
						exceptionSet = addException(exceptionSet, ex);
					}
				}

				final int size = entityList.size();

				// In the deep form the objects are first loaded if hollow, then made transient one
				// by one with a cascade after each, before the plain pass below runs over the same
				// list.
				if (useDeep) {
					if (isActive() || nontransactionalRead) {
						for (int i = 0; i < size; i++) {
							try {
								final Object po = entityList.get(i);
								queueLoadIfHollow(po);
							} catch (RuntimeException ex) {
								exceptionSet = addException(exceptionSet, ex);
							}
						}

						// loadQueue.run() runs once, after every queueLoadIfHollow() call and before any entity is made
						// transient.
						loadQueue.run();
					}

					// cascaded make transient
					final MakeTransientOperation operation = new MakeTransientOperation(this);
					for (int i = 0; i < size; i++) {
						try {
							final Object o = entityList.get(i);
							final ObjectId eid = findEntity(o);
							makeTransient0(eid);
							operation.cascade(o, eid.getType());
						} catch (RuntimeException ex) {
							exceptionSet = addException(exceptionSet, ex);
						}
					}
				}

				// make transient
				for (int i = 0; i < size; i++) {
					try {
						makeTransient0(findEntity(entityList.get(i)));
					} catch (RuntimeException ex) {
						exceptionSet = addException(exceptionSet, ex);
					}
				}

				applyBatch(7);

			} finally {
				endBatch();
			}

			if (exceptionSet != null) {
				throw newMultiOperationException("make multiple entities transient", exceptionSet);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public void makeTransientAll(final boolean useDeep, final Object... pcs) {

		makeTransientAll(pcs, useDeep);
	}

	public void makeTransientAll(final Object... pcs) {

		makeTransientAll(pcs, false);
	}

	public void makeTransientAll(final Collection pcs, final boolean useDeep) {

		makeTransientAll(pcs.toArray(), useDeep);
	}

	public void makeTransientAll(final Collection pcs) {

		makeTransientAll(pcs.toArray());
	}

	synchronized public <TOBJ> TOBJ detachCopy(final TOBJ po) {

		try {
			assertOpen("detach an object");

			// A null argument returns null before the transaction test, so it succeeds even when
			// detaching would otherwise be refused.
			if (po == null) {
				return null;
			} else if (!isActive() && !nontransactionalRead) {
				throw newExceptionStateMismatch(
						"detach an object with no active transaction when NontransactionalRead is disabled", po);
			}

			return (TOBJ) new DetachOperation(this).detachCopy(po);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	synchronized public <TOBJ> TOBJ[] detachCopyAll(final TOBJ... pos) {

		try {
			assertOpen("detach entities");

			// The transaction test runs even for an empty array, and the whole array is passed as
			// the failed object.
			if (!isActive() && !nontransactionalRead) {
				throw newExceptionStateMismatch(
						"detach entities with no active transaction when NontransactionalRead is disabled", pos);
			}

			return (TOBJ[]) new DetachOperation(this).detachCopyAll(pos);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public <TOBJ> Collection<TOBJ> detachCopyAll(final Collection<TOBJ> pos) {

		// toArray() gives an Object[], so the copies are returned as a fixed-size list over an
		// Object[].
		return (Collection<TOBJ>) Arrays.asList(detachCopyAll(pos.toArray()));
	}

	final synchronized public Sequence getSequence(final String name) {

		try {
			// The store returns the generator directly as the Sequence; an unknown name, say seq1,
			// fails with ITEM_NOT_FOUND naming "sequence 'seq1'".
			final Generator gen = store.getGenerator(name);
			if (gen == null) {
				throw Messages.ITEM_NOT_FOUND.create("sequence '" + name + '\'');
			}
			return gen;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	// ------------------------------------------------
	// Query related methods
	// ------------------------------------------------

	public Query newQuery() {

		try {
			return newObjectQuery();
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Query newQuery(final Object compiled) {

		try {
			// compiled must be a JdoQuery; anything else fails the cast and goes through the error
			// converter. The copy is bound to this manager whichever manager owned the original.
			assertOpen("create a query");
			final JdoQuery toCopy = (JdoQuery) compiled;
			final JdoQuery newQuery = toCopy.newQuery();
			newQuery.bindManager(this);
			return newQuery;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Query newQuery(final String language, final Object query) {

		try {
			// Only the exact JDOQL language string is accepted; other languages throw
			// JDOUnsupportedOptionException, which the converter receives.
			if (!"javax.jdo.query.JDOQL".equals(language)) {
				throw new JDOUnsupportedOptionException("Unsupported query language: " + language);
			}

			// A String query is parsed as single-string JDOQL, and any other object is treated as
			// a compiled query to copy.
			return query instanceof String ? newQuery((String) query) : newQuery(query);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	/**
	 * Every factory variant starts from newObjectQuery, so each gets the open check and binding,
	 * and then sets only the parts it was given.
	 */
	public Query newQuery(final Class cls) {

		try {
			final JdoQuery q = newObjectQuery();
			q.setClass(cls);
			return q;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Query newQuery(final Extent candidates) {

		try {
			// The two-argument form is used with a null filter.
			return newQuery(candidates, null);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Query newQuery(final Extent candidates, final String filter) {

		try {
			final JdoQuery q = newObjectQuery();
			q.setCandidates(candidates);
			q.setFilter(filter);
			return q;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Query newQuery(final Class cls, final Collection candidates) {

		try {
			final JdoQuery q = newObjectQuery();
			q.setClass(cls);
			q.setCandidates(candidates);
			return q;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Query newQuery(final Class cls, final String filter) {

		try {
			final JdoQuery q = newObjectQuery();
			q.setClass(cls);
			q.setFilter(filter);
			return q;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Query newQuery(final Class cls, final Collection candidates, final String filter) {

		try {
			final JdoQuery q = newObjectQuery();
			q.setClass(cls);
			q.setCandidates(candidates);
			q.setFilter(filter);
			return q;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	public Query newQuery(final Class cls, final Extent candidates, final String filter) {

		try {
			final JdoQuery q = newObjectQuery();
			q.setClass(cls);
			q.setCandidates(candidates);
			q.setFilter(filter);
			return q;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	// SingleString query
	public Query newQuery(final String singleStringQuery) {

		try {
			final JdoQuery q = newObjectQuery();
			// The whole query, including any filter, comes from the single string.
			q.setSingleString(singleStringQuery);
			return q;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	// Named Query
	public Query newNamedQuery(final Class cls, final String queryName) {

		try {
			final JdoQuery<?> q = newObjectQuery();
			String className = null;
			if (cls != null) {
				className = cls.getName();
				// The result of store.getType(cls) is not used. When a class is given, its subtypes are
				// candidates too.
				store.getType(cls);
				q.setCandidateType(className);
				q.setIncludeSubtypes(true);
			}

			// The definition is looked up by name and by the candidate class name, which is null
			// when no class is given.
			final QueryDef def = store.getQueryDef(queryName, className);
			q.setSingleString(def.getQueryText());
			// Only a hint equal to "true", ignoring case, makes the query unmodifiable; an absent
			// or other value leaves it modifiable.
			if ("true".equalsIgnoreCase(def.getHint("objectdb.jdo.unmodifiable"))) {
				q.setUnmodifiable();
			}
			// Compiling here means a faulty named query fails at creation instead of at execution.
			q.compile();

			return q;
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	// Creates a new query bound to this persistence manager
	protected JdoQuery newObjectQuery() {

		// Every query created here carries this manager, so the open check is made once at
		// creation.
		assertOpen("create a query");
		final JdoQuery q = new JdoQuery();
		q.bindManager(this);
		return q;
	}

	@SuppressWarnings("rawtypes")
	public <T> Extent<T> getExtent(final Class<T> cls, final boolean subclasses) {

		try {
			assertOpen("obtain an extent");
			// The extent wraps this manager, the class and the subclass flag; the cast only adapts
			// the raw type.
			return (Extent<T>) new ExtentImpl(this, cls, subclasses);
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	@SuppressWarnings("rawtypes")
	public <T> Extent<T> getExtent(final Class<T> persistenceCapableClass) {

		// Subclasses are included by default.
		return getExtent(persistenceCapableClass, true);
	}

	/**
	 * Returns the database server date and time.
	 * <p>
	 * If the factory has a time zone, its offset is subtracted from the
	 * server timestamp.
	 * 
	 * @return Database server date and time.
	 */
	public Date getServerDate() {

		// The UNIQUE select yields a single Timestamp, which is why the result is cast directly
		// rather than treated as a list.
		final Query query = newQuery("SELECT UNIQUE CURRENT_TIMESTAMP");
		query.addExtension("objectdb.query-language", "odbql");
		Timestamp timestamp = (Timestamp) query.execute();

		final TimeZone timezone = factory.getServerTimeZone();
		if (timezone != null) {
			final long time = timestamp.getTime();
			final int nanos = timestamp.getNanos();
			// The offset is looked up at the time truncated to whole seconds, and the nanoseconds
			// are saved and restored because a Timestamp built from milliseconds has its own
			// nanos. For example, 10:00:00.123456789 with an offset of 7,200,000 ms becomes
			// 08:00:00.123456789.
			final int offset = timezone.getOffset((time / 1000) * 1000);
			timestamp = new Timestamp(time - offset);
			timestamp.setNanos(nanos);
		}

		return timestamp;
	}

	// ------------------------------------------------
	// Transaction related methods
	// ------------------------------------------------

	public void setUserObject(final Object obj) {

		m_userObject = obj;
	}

	public Object getUserObject() {

		return m_userObject;
	}

	public Object putUserObject(final Object key, final Object val) {

		if (m_userMap == null) {
			// The map is created on first use, with an initial capacity of 11 and a load factor of
			// 0.5.
			m_userMap = new FastHashMap(11, 0.5f);
		}

		// This key is also mirrored into m_beforeCompletionCallback, and the value must be a
		// Synchronization or the cast throws ClassCastException before the map is updated.
		if ("com.fenvedex.extension.beforeCompletion".equals(key)) {
			m_beforeCompletionCallback = (Synchronization) val;
		}

		return m_userMap.put(key, val);
	}

	public Object removeUserObject(final Object key) {

		if (m_userMap == null) {
			return null;
		}
		// Removing the key clears the mirrored callback as well, so preCommit stops calling it.
		if ("com.fenvedex.extension.beforeCompletion".equals(key)) {
			m_beforeCompletionCallback = null;
		}
		return m_userMap.remove(key);
	}

	public Object getUserObject(final Object key) {

		if (m_userMap == null) {
			return null;
		}
		return m_userMap.get(key);
	}

	/**
	 * Pre-commit callbacks.
	 */
	protected void preCommit(final CommitEvent commit) {

		super.preCommit(commit);

		// The callback runs after the inherited pre-commit work, and only its beforeCompletion
		// method is called here.
		if (m_beforeCompletionCallback != null) {
			m_beforeCompletionCallback.beforeCompletion();
		}
	}

	// Consistency is checked by flushing.
	public synchronized void checkConsistency() {

		// A flush brings conflicts to the surface now, which is the only check this method makes.
		flush();
	}

	// ------------------------------------------------
	// JTA Synchronization support
	// ------------------------------------------------

	public void setSynchronization(final Synchronization sync) {

		// The synchronization is stored in the inherited field without checks; null clears it.
		userSynchronization = sync;
	}

	public Synchronization getSynchronization() {

		return userSynchronization;
	}

	// ------------------------------------------------
	// Lifecycle listener support
	// ------------------------------------------------

	public void addInstanceLifecycleListener(final InstanceLifecycleListener listener, final Class... classes) {

		if (m_listenerManager == null) {
			// A manager created here chains to the factory's listener manager when there is one,
			// as the constructor does.
			final JdoListenerManager parent = (factory instanceof PMF) ? ((PMF) factory).m_listenerManager : null;
			m_listenerManager = new JdoListenerManager(parent);
		}
		m_listenerManager.addListener(listener, classes);
	}

	public void removeInstanceLifecycleListener(final InstanceLifecycleListener listener) {

		// With no listener manager there is nothing to remove, so the call does nothing.
		if (m_listenerManager != null) {
			m_listenerManager.removeListener(listener);
		}
	}

	// ------------------------------------------------
	// Fetch groups
	// ------------------------------------------------

	public FetchGroup getFetchGroup(final Class cls, final String name) {

		try {
			synchronized (this) {
				// fetchGroups and currentFetchPlan are replaced only while fetchGroups.parent is null. The
				// new fetchGroups also makes getPureAllFetchPlan rebuild its cached plan on the next call.
				if (fetchGroups.parent == null) {
					fetchGroups = new FetchGroupSet(fetchGroups, store);
					currentFetchPlan = newFetchPlan(this);
				}

				// The group comes from this manager's own set, so changes to it do not alter the
				// parent set held by the factory.
				return fetchGroups.getGroupRef(cls, name);
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}

	// ----- Managed objects & callbacks -----

	public Set getManagedObjects() {
		// All states and Object.class match every entity, so this returns every managed object.
		return getManagedObjects(EnumSet.allOf(ObjectState.class), Object.class);
	}

	public Set getManagedObjects(final EnumSet<ObjectState> states) {
		return getManagedObjects(states, Object.class);
	}

	public Set getManagedObjects(Class... classes) {
		// Matching is by assignability, so a superclass or interface also selects its subclasses.
		return getManagedObjects(EnumSet.allOf(ObjectState.class), classes);
	}

	public Set getManagedObjects(final EnumSet<ObjectState> states, Class... classes) {
		try {
			synchronized (this) {
				Object[] entities = statusTable.managedObjects();
				Set result = new HashSet(11, 0.5f);
				
				for (Object entity : entities) {
					if (states.contains(JDOHelper.getObjectState(entity))) {
						// Each entity must match one of the states and at least one class; with an
						// empty classes array nothing is added and the set is empty.
						for (Class cls : classes) {
							if (cls.isAssignableFrom(entity.getClass())) {
								result.add(entity);
								break;
							}
						}
					}
				}
				
				return result;
			}
		} catch (final RuntimeException ex) {
			throw onObjectDBError(ex);
		}
	}
	
	/**
	 * Pre-attach: the listeners fire before the object's own jdoPreAttach. Any Throwable from
	 * either is wrapped by Messages.CALLBACK_FAILED with the phase name.
	 */
	public void preAttach(final Object entity) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePreAttach(entity);
			}

			if (entity instanceof AttachCallback) {
				((AttachCallback) entity).jdoPreAttach();
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "pre-attach");
		}
	}

	/**
	 * Post-attach reverses the order used by preAttach: the object's own callback runs first, then the
	 * listeners.
	 */
	public void postAttach(final Object entity, Object detached) {
		try {
			if (entity instanceof AttachCallback) {
				((AttachCallback) entity).jdoPostAttach(detached);
			}

			if (m_listenerManager != null) {
				m_listenerManager.firePostAttach(entity, detached);
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "post-attach");
		}
	}

	/**
	 * Listeners fire before the object's own jdoPreClear, and any Throwable from either becomes
	 * CALLBACK_FAILED for "pre-clear".
	 */
	public void preClear(final Object entity) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePreClear(entity);
			}

			if (entity instanceof ClearCallback) {
				((ClearCallback) entity).jdoPreClear();
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "pre-clear");
		}
	}

	/**
	 * Post-clear has no object callback here; only the listeners are told.
	 */
	public void postClear(final Object entity) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePostClear(entity);
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "post-clear");
		}
	}

	/**
	 * The listeners and jdoPreDelete run inside the try, while the inherited preRemove runs after
	 * it, so its exceptions are not wrapped as callback failures.
	 */
	public void preRemove(final Object entity, final EntityType type) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePreDelete(entity);
			}

			if (entity instanceof DeleteCallback) {
				((DeleteCallback) entity).jdoPreDelete();
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "pre-delete");
		}
		super.preRemove(entity, type);
	}

	/**
	 * As in preRemove, the inherited hook runs outside the wrapping try, after the listeners.
	 */
	public void postRemove(final Object entity, final EntityType type) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePostDelete(entity);
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "post-delete");
		}
		super.postRemove(entity, type);
	}

	/**
	 * Only listeners are notified on creation, and nothing happens when there are none.
	 */
	public void postCreate(final Object entity) {
		if (m_listenerManager != null) {
			try {
				m_listenerManager.firePostCreate(entity);
			} catch (final Throwable t) {
				throw Messages.CALLBACK_FAILED.create(t, "post-create");
			}
		}
	}

	/**
	 * Listeners fire before jdoPreDetach, which is the reverse of postDetach below.
	 */
	public void preDetach(final Object entity) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePreDetach(entity);
			}

			if (entity instanceof DetachCallback) {
				((DetachCallback) entity).jdoPreDetach();
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "pre-detach");
		}
	}

	/**
	 * The object's jdoPostDetach runs first with the detached copy, and the listeners get both
	 * objects afterwards.
	 */
	public void postDetach(final Object entity, Object detached) {
		try {
			if (entity instanceof DetachCallback) {
				((DetachCallback) entity).jdoPostDetach(detached);
			}

			if (m_listenerManager != null) {
				m_listenerManager.firePostDetach(entity, detached);
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "post-detach");
		}
	}

	/**
	 * Only listeners are told before an object becomes dirty; the inherited hook then runs
	 * unwrapped.
	 */
	public void preUpdate(final Object entity, final EntityType type) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePreDirty(entity);
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "pre-dirty");
		}
		super.preUpdate(entity, type);
	}

	public void postUpdate(final Object entity, final EntityType type) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePostDirty(entity);
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "post-dirty");
		}
		super.postUpdate(entity, type);
	}

	public void postLoad(final Object entity, final EntityType type, final boolean enhanced) {
		try {
			// The JDO callbacks fire only for enhanced objects, the object's jdoPostLoad before
			// the listeners, but the inherited postLoad always runs.
			if (enhanced) {
				if (entity instanceof LoadCallback) {
					((LoadCallback) entity).jdoPostLoad();
				}

				if (m_listenerManager != null) {
					m_listenerManager.firePostLoad(entity);
				}
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "post-load");
		}
		super.postLoad(entity, type, enhanced);
	}

	/**
	 * Listeners fire before the object's own jdoPreStore, and a failure in either is wrapped as
	 * CALLBACK_FAILED for "pre-store".
	 */
	public void preStore(final Object entity) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePreStore(entity);
			}

			if (entity instanceof StoreCallback) {
				((StoreCallback) entity).jdoPreStore();
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "pre-store");
		}
	}

	/**
	 * After a store only listeners are notified.
	 */
	public void postStore(final Object entity) {
		try {
			if (m_listenerManager != null) {
				m_listenerManager.firePostStore(entity);
			}
		} catch (final Throwable t) {
			throw Messages.CALLBACK_FAILED.create(t, "post-store");
		}
	}

	protected void assertNotInPreCommit() {
		// inPreCommit is the inherited flag; while it is set, this check refuses the operation
		// with TRANSACTION_COMPLETING.
		if (inPreCommit){
			throw Messages.TRANSACTION_COMPLETING.create();
		}
	}
	
	// ----- Exception related methods -----

	public static UserException newMultiOperationException(final String title, final ArrayListSet exceptions) {

		// The collected exceptions are copied into an array and bundled with the title into one
		// MULTI_OPERATION_FAILED exception.
		return Messages.MULTI_OPERATION_FAILED.create(getExceptionArray(exceptions), title);
	}

	static ArrayListSet addException(ArrayListSet exceptionSet, final RuntimeException e) {

		// The set is created lazily with capacity 4 and returned, so callers must reassign their
		// variable; it stays null until the first failure.
		if (exceptionSet == null) {
			exceptionSet = new ArrayListSet(4);
		}
		exceptionSet.add(e);
		return exceptionSet;
	}

	static RuntimeException[] getExceptionArray(final ArrayListSet exceptionSet) {
		// Callers pass a set only after their own null check, so a null here is treated as an
		// internal error.
		if (exceptionSet == null) {
			throw new InternalException();
		}
		final int size = exceptionSet.size();
		RuntimeException[] ret = new RuntimeException[size];
		exceptionSet.toArray(ret);
		return ret;
	}

	// ----- options -----

	/** Starts with the factory's fetch groups and a fetch plan over them. */
	void init(final FetchGroupSet groups) {
		// getFetchGroup and getPureAllFetchPlan read these fields, so init has to run before
		// either is used.
		fetchGroups = groups;
		currentFetchPlan = new FetchPlanImpl(this, groups);
	}

	public FetchPlan getFetchPlan() {
		return currentFetchPlan;
	}

	public boolean isClosed() {
		// The closed state is just the inverse of the inherited open state.
		return !isOpen();
	}

	public void setMultithreaded(boolean flag) {
		// The flag is only stored and reported here.
		multithreaded = flag;
	}

	public boolean getMultithreaded() {
		return multithreaded;
	}

	public boolean getIgnoreCache() {
		// The ignore-cache setting is reported from the inherited flushOnCommit field.
		return flushOnCommit;
	}

	public void setDetachAllOnCommit(boolean flag) {
		detachAllOnCommit = flag;
	}

	public boolean getDetachAllOnCommit() {
		return detachAllOnCommit;
	}

	public void setCopyOnAttach(boolean flag) {
		copyOnAttach = flag;
	}

	public boolean getCopyOnAttach() {
		return copyOnAttach;
	}

	public void setNontransactionalRead(boolean flag) {
		nontransactionalRead = flag;
	}

	public boolean getNontransactionalRead() {
		return nontransactionalRead;
	}

	// The transactions of the engine are optimistic (they read a snapshot without locks and find
	// conflicts at commit, so their isolation is snapshot), objects keep their values after a
	// commit, and objects are written only in transactions. Other values of these options are
	// unsupported.

	public void setNontransactionalWrite(boolean flag) {
		// Only false is accepted; true throws "NontransactionalWrite is not supported".
		require(!flag, "NontransactionalWrite");
	}

	public boolean getNontransactionalWrite() {
		// Fixed to false, matching the only value the setter accepts.
		return false;
	}

	public void setRetainValues(boolean flag) {
		// Only true is accepted; false throws "RetainValues false is not supported".
		require(flag, "RetainValues false");
	}

	public boolean getRetainValues() {
		return true;
	}

	public void setRestoreValues(boolean flag) {
		// Unlike the fixed options, restoreValues is stored as given.
		restoreValues = flag;
	}

	public boolean getRestoreValues() {
		return restoreValues;
	}

	public void setOptimistic(boolean flag) {
		// Only true is accepted; false throws "Datastore transactions is not supported".
		require(flag, "Datastore transactions");
	}

	public boolean getOptimistic() {
		return true;
	}

	public void setIsolationLevel(String level) {
		// The level is validated but the returned "snapshot" is discarded, since getIsolationLevel
		// always reports snapshot.
		isolation(level);
	}

	public String getIsolationLevel() {
		return "snapshot";
	}

	static void require(boolean supported, String option) {
		// Throws JDOUnsupportedOptionException with the option name followed by "is not supported"
		// whenever supported is false.
		if (!supported) {
			throw new JDOUnsupportedOptionException(option + " is not supported");
		}
	}

	/**
	 * Returns the isolation level used for a requested one: snapshot, for any level up to it.
	 */
	static String isolation(String level) {
		// Null and the four listed levels pass. For example, "serializable" throws "Isolation
		// level serializable is not supported", while "read-committed" yields "snapshot".
		require(level == null || Arrays.asList("read-uncommitted", "read-committed", "repeatable-read", "snapshot")
				.contains(level), "Isolation level " + level);
		return "snapshot";
	}

	// ----- member fields -----

	boolean multithreaded;

	/**
	 * Null until the constructor copies the factory's listeners or the first listener is added;
	 * every lifecycle hook checks it before firing.
	 */
	JdoListenerManager m_listenerManager;

	/**
	 * Set and read through setUserObject and getUserObject, separately from the keyed map.
	 */
	Object m_userObject;
	/**
	 * Created on the first putUserObject; until then lookups and removals return null.
	 */
	FastHashMap m_userMap;

	/**
	 * Cache for getPureAllFetchPlan, valid only while its group set is the current fetchGroups.
	 */
	FetchPlanImpl m_pureAllFetchPlan;

	/**
	 * Mirrors the map entry under the beforeCompletion key, so preCommit can call it without a map
	 * lookup.
	 */
	Synchronization m_beforeCompletionCallback;
}
