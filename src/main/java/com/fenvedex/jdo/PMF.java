/*
 * Builds the JDO factory from a property map, keeps its settings as strings under the
 * javax.jdo.option. prefix and opens the database named by the connection URL. Setters write to
 * that option table through set, which refuses changes once getPersistenceManager has run; the
 * transaction settings the engine fixes are only checked, never stored, and their getters return
 * constants. getPersistenceManager copies the current options onto each new PMImpl and hands it
 * the active fetch groups. close refuses to run while any of the factory's managers has an active
 * transaction.
 */
package com.fenvedex.jdo;

import com.fenvedex.cache.DatabaseContext;
import com.fenvedex.cache.FetchGroupRef;
import com.fenvedex.cache.FetchGroupSet;
import com.fenvedex.cache.JdoExceptionBuilder;
import com.fenvedex.cache.ManagerFactory;
import com.fenvedex.cache.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.jdo.FetchGroup;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.DataStoreCache;
import javax.jdo.listener.InstanceLifecycleListener;

/**
 * The JDO PersistenceManagerFactory: opens the database file named by its connection URL, keeps
 * its options (as javax.jdo.option.* properties) and makes PMImpl managers.
 */
public final class PMF extends ManagerFactory implements PersistenceManagerFactory {

	private static final long serialVersionUID = 1L;

	/**
	 * Prefix of every option key; set and get add it, so callers pass short names such as
	 * "Optimistic".
	 */
	static final String OPT = "javax.jdo.option.";

	/**
	 * Holds every option as a string; boolean options are read back with Boolean.parseBoolean, so
	 * a missing entry reads as false.
	 */
	final Properties options = new Properties();

	/** The factory-level lifecycle listeners. */
	JdoListenerManager m_listenerManager = new JdoListenerManager(null);

	/** The active fetch groups of the factory. */
	FetchGroupSet fetchGroups;
	/**
	 * Set once by close and never cleared; assertOpen then rejects getPersistenceManager.
	 */
	boolean closed;
	/** Set by the first getPersistenceManager: the options cannot change any more. */
	boolean frozen;

	/**
	 * Creates a factory for the given properties; called by JDOHelper.
	 */
	public static PersistenceManagerFactory getPersistenceManagerFactory(Map props) {
		// configure throws if the connection URL is missing or the database cannot be opened, so a
		// factory is returned only with its database open.
		PMF pmf = new PMF();
		pmf.configure(props);
		return pmf;
	}

	/**
	 * Keeps the options and opens (or creates) the database file named by the connection URL,
	 * with JDO persistence by reachability and the JDO error mapping.
	 */
	void configure(Map props) {
		// Written before the supplied map is copied, so entries in the map override these
		// defaults.
		options.setProperty(OPT + "CopyOnAttach", "true");
		options.setProperty(OPT + "NontransactionalRead", "true");
		properties = new HashMap<String, Object>();
		for (Object e : props.entrySet()) {
			Object key = ((Map.Entry) e).getKey(), value = ((Map.Entry) e).getValue();
			// Entries with non-String keys or null values are skipped; kept values go into
			// properties as given and into options as their String form.
			if (key instanceof String && value != null) {
				properties.put((String) key, value);
				options.setProperty((String) key, String.valueOf(value));
			}
		}
		// Each fixed transaction setting is checked only when supplied; NontransactionalWrite is
		// always checked, and an absent entry reads as false.
		if (get("Optimistic") != null) {
			setOptimistic(is("Optimistic"));
		}
		if (get("RetainValues") != null) {
			setRetainValues(is("RetainValues"));
		}
		setNontransactionalWrite(is("NontransactionalWrite"));
		setTransactionIsolationLevel(get("TransactionIsolationLevel"));
		// Sets the cascade-persist property to true unless the supplied map already has it.
		properties.putIfAbsent("objectdb.cascade-persist.always", "true");
		String path = getConnectionURL();
		if (path == null) {
			throw new JdoExceptionBuilder(null).wrap(Messages.DATABASE_NOT_FOUND.create(OPT + "ConnectionURL"));
		}
		// An ID that TimeZone does not recognise gives GMT, as TimeZone.getTimeZone does for
		// unknown IDs.
		if (getServerTimeZoneID() != null) {
			timeZone = TimeZone.getTimeZone(getServerTimeZoneID());
		}
		try {
			// 8L << 20 is 8,388,608, the same figure EMF passes when no cache size property is
			// given; any failure while opening is rethrown through the JDO error mapping.
			open(path, new JdoExceptionBuilder(null), getReadOnly(), 8L << 20);
		} catch (RuntimeException e) {
			throw new JdoExceptionBuilder(null).wrap(e);
		}
		// Built from the factory's store after the database is open; a null parent makes it the
		// top-level set that getFetchGroup uses as parent.
		fetchGroups = new FetchGroupSet(null, store);
	}

	void assertOpen() {
		if (closed) {
			throw new JDOFatalUserException("The PersistenceManagerFactory is closed");
		}
	}

	/**
	 * Also reached from configure's calls to the fixed-setting setters, where frozen is still
	 * false.
	 */
	void assertNotFrozen() {
		if (frozen) {
			throw new JDOUserException("The PersistenceManagerFactory options cannot change once a manager was made");
		}
	}

	/**
	 * A null value removes the option, so its getter then returns null, or false for a boolean;
	 * other values are stored as their String form, for example true becomes "true".
	 */
	void set(String option, Object value) {
		assertNotFrozen();
		if (value == null) {
			options.remove(OPT + option);
		} else {
			options.put(OPT + option, String.valueOf(value));
		}
	}

	String get(String option) {
		return options.getProperty(OPT + option);
	}

	boolean is(String option) {
		return Boolean.parseBoolean(get(option));
	}

	@Override
	public synchronized void close() {
		if (!closed) {
			// Every context is checked before anything is closed, so a refused close leaves the
			// factory and all its managers untouched.
			DatabaseContext[] managers = DatabaseContext.contextsOf(this);
			ArrayList<Throwable> active = new ArrayList<>();
			for (DatabaseContext c : managers) {
				if (c.isActive()) {
					active.add(new JDOUserException("The PersistenceManager has an active transaction", c));
				}
			}
			// Each active manager becomes a nested exception carrying its context, so the caller
			// can see which managers block the close.
			if (!active.isEmpty()) {
				throw new JDOUserException("Cannot close the PersistenceManagerFactory: a transaction is active",
						active.toArray(new Throwable[active.size()]));
			}
			// Marked closed before the managers are shut; a second close does nothing, since the
			// whole body is skipped.
			closed = true;
			for (DatabaseContext c : managers) {
				c.closeWithFactory();
			}
			storage.closeListener();
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Returns a new manager with the factory's options and fetch groups.
	 */
	@Override
	public PersistenceManager getPersistenceManager() {
		assertOpen();
		// frozen is set here, before the manager is configured, so no setter succeeds once the
		// first manager exists; each option below is copied once into the manager.
		PMImpl pm = new PMImpl(this, storage, store);
		frozen = true;
		pm.init(fetchGroups);
		pm.setMultithreaded(getMultithreaded());
		pm.setRestoreValues(getRestoreValues());
		pm.setNontransactionalRead(getNontransactionalRead());
		pm.setIgnoreCache(getIgnoreCache());
		pm.setDetachAllOnCommit(getDetachAllOnCommit());
		pm.setCopyOnAttach(getCopyOnAttach());
		return pm;
	}

	@Override
	public PersistenceManager getPersistenceManagerProxy() {
		throw new UnsupportedOperationException();
	}

	@Override
	public PersistenceManager getPersistenceManager(String userName, String password) {
		// The user name and password are not used; the result is the same as from the no-argument
		// method.
		return getPersistenceManager();
	}

	@Override
	public void setConnectionUserName(String v) {
		set("ConnectionUserName", v);
	}

	@Override
	public String getConnectionUserName() {
		return get("ConnectionUserName");
	}

	@Override
	public void setConnectionPassword(String v) {
		set("ConnectionPassword", v);
	}

	@Override
	public void setConnectionURL(String v) {
		set("ConnectionURL", v);
	}

	@Override
	public String getConnectionURL() {
		return get("ConnectionURL");
	}

	@Override
	public void setConnectionDriverName(String v) {
		set("ConnectionDriverName", v);
	}

	@Override
	public String getConnectionDriverName() {
		return get("ConnectionDriverName");
	}

	@Override
	public void setConnectionFactoryName(String v) {
		set("ConnectionFactoryName", v);
	}

	@Override
	public String getConnectionFactoryName() {
		return get("ConnectionFactoryName");
	}

	@Override
	public void setConnectionFactory(Object v) {
		// A connection factory object cannot be set here or through setConnectionFactory2, and
		// both getters return null.
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getConnectionFactory() {
		return null;
	}

	@Override
	public void setConnectionFactory2Name(String v) {
		set("ConnectionFactory2Name", v);
	}

	@Override
	public String getConnectionFactory2Name() {
		return get("ConnectionFactory2Name");
	}

	@Override
	public void setConnectionFactory2(Object v) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getConnectionFactory2() {
		return null;
	}

	@Override
	public void setMultithreaded(boolean v) {
		set("Multithreaded", v);
	}

	@Override
	public boolean getMultithreaded() {
		return is("Multithreaded");
	}

	@Override
	public void setMapping(String v) {
		set("Mapping", v);
	}

	@Override
	public String getMapping() {
		return get("Mapping");
	}

	// The transaction options that the engine fixes (see PMImpl): other values are unsupported.

	@Override
	public void setOptimistic(boolean v) {
		assertNotFrozen();
		// The value is handed to PMImpl.require and not stored, so getOptimistic returns true
		// whatever is passed.
		PMImpl.require(v, "Datastore transactions");
	}

	@Override
	public boolean getOptimistic() {
		return true;
	}

	@Override
	public void setRetainValues(boolean v) {
		assertNotFrozen();
		PMImpl.require(v, "RetainValues false");
	}

	@Override
	public boolean getRetainValues() {
		return true;
	}

	@Override
	public void setRestoreValues(boolean v) {
		set("RestoreValues", v);
	}

	@Override
	public boolean getRestoreValues() {
		return is("RestoreValues");
	}

	@Override
	public void setNontransactionalRead(boolean v) {
		set("NontransactionalRead", v);
	}

	@Override
	public boolean getNontransactionalRead() {
		return is("NontransactionalRead");
	}

	@Override
	public void setNontransactionalWrite(boolean v) {
		assertNotFrozen();
		// Unlike setOptimistic the value is negated before the check, matching a getter that
		// returns false.
		PMImpl.require(!v, "NontransactionalWrite");
	}

	@Override
	public boolean getNontransactionalWrite() {
		return false;
	}

	@Override
	public void setIgnoreCache(boolean v) {
		set("IgnoreCache", v);
	}

	@Override
	public boolean getIgnoreCache() {
		return is("IgnoreCache");
	}

	@Override
	public boolean getDetachAllOnCommit() {
		return is("DetachAllOnCommit");
	}

	@Override
	public void setDetachAllOnCommit(boolean v) {
		set("DetachAllOnCommit", v);
	}

	@Override
	public boolean getCopyOnAttach() {
		return is("CopyOnAttach");
	}

	@Override
	public void setCopyOnAttach(boolean v) {
		set("CopyOnAttach", v);
	}

	@Override
	public void setName(String v) {
		set("Name", v);
	}

	@Override
	public String getName() {
		return get("Name");
	}

	@Override
	public void setPersistenceUnitName(String v) {
		set("PersistenceUnitName", v);
	}

	@Override
	public String getPersistenceUnitName() {
		return get("PersistenceUnitName");
	}

	@Override
	public void setServerTimeZoneID(String v) {
		set("ServerTimeZoneID", v);
	}

	@Override
	public String getServerTimeZoneID() {
		return get("ServerTimeZoneID");
	}

	@Override
	public void setTransactionType(String v) {
		set("TransactionType", v);
	}

	@Override
	public String getTransactionType() {
		return get("TransactionType");
	}

	@Override
	public boolean getReadOnly() {
		return is("ReadOnly");
	}

	@Override
	public void setReadOnly(boolean v) {
		set("ReadOnly", v);
	}

	@Override
	public String getTransactionIsolationLevel() {
		return "snapshot";
	}

	@Override
	public void setTransactionIsolationLevel(String v) {
		assertNotFrozen();
		// Only checked by PMImpl.isolation; nothing is stored, and the getter returns snapshot.
		PMImpl.isolation(v);
	}

	@Override
	public Properties getProperties() {
		// A copy, so callers cannot change the factory's options through it; the password is
		// removed and vendor name and version entries are added.
		Properties p = new Properties();
		p.putAll(options);
		p.remove(OPT + "ConnectionPassword");
		p.setProperty("VendorName", "Fenvedex");
		p.setProperty("VersionNumber", "1.0");
		return p;
	}

	@Override
	public Collection<String> supportedOptions() {
		// A fixed list, independent of the factory's current options.
		return Arrays.asList("javax.jdo.option.TransientTransactional", "javax.jdo.option.NontransactionalRead",
				"javax.jdo.option.RetainValues", "javax.jdo.option.Optimistic",
				"javax.jdo.option.ApplicationIdentity", "javax.jdo.option.DatastoreIdentity",
				"javax.jdo.option.ArrayList", "javax.jdo.option.HashMap", "javax.jdo.option.LinkedList",
				"javax.jdo.option.TreeMap", "javax.jdo.option.TreeSet", "javax.jdo.option.Array",
				"javax.jdo.option.NullCollection", "javax.jdo.query.JDOQL",
				"javax.jdo.option.TransactionIsolationLevel.read-committed",
				"javax.jdo.option.TransactionIsolationLevel.snapshot");
	}

	@Override
	public DataStoreCache getDataStoreCache() {
		return sharedCache;
	}

	@Override
	public void addInstanceLifecycleListener(InstanceLifecycleListener listener, Class[] classes) {
		m_listenerManager.addListener(listener, classes);
	}

	@Override
	public void removeInstanceLifecycleListener(InstanceLifecycleListener listener) {
		m_listenerManager.removeListener(listener);
	}

	@Override
	public void addFetchGroups(FetchGroup... groups) {
		for (FetchGroup g : groups) {
			// Expects groups from getFetchGroup, which are FetchGroupRef instances; any other
			// FetchGroup implementation fails the cast, and groups before it stay added.
			fetchGroups.add((FetchGroupRef) g);
		}
	}

	@Override
	public void removeFetchGroups(FetchGroup... groups) {
		for (FetchGroup g : groups) {
			// Matches by class and name, so any group with the same pair removes the active one,
			// not only the instance that was added.
			fetchGroups.remove(g.getType(), g.getName());
		}
	}

	@Override
	public void removeAllFetchGroups() {
		fetchGroups.clear();
	}

	/**
	 * Returns a new group with the members of the active group of that name, or of its metadata;
	 * it is active once passed to addFetchGroups.
	 */
	@Override
	public FetchGroup getFetchGroup(Class cls, String name) {
		// A fresh set, with the active groups as its parent, is built on every call.
		return new FetchGroupSet(fetchGroups, store).getGroupRef(cls, name);
	}

	@Override
	public Set getFetchGroups() {
		return fetchGroups.getGroups();
	}
}
