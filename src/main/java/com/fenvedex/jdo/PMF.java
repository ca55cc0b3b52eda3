package com.fenvedex.jdo;

import com.fenvedex.cache.ManagerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jdo.FetchGroup;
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

	static final String OPT = "javax.jdo.option.";

	final Properties options = new Properties();

	/** The factory-level lifecycle listeners. */
	JdoListenerManager m_listenerManager;

	/**
	 * Creates a factory for the given properties; called by JDOHelper.
	 */
	public static PersistenceManagerFactory getPersistenceManagerFactory(Map props) {
		throw new UnsupportedOperationException("unfilled");
	}

	void set(String option, Object value) {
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
	public void close() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public boolean isClosed() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public PersistenceManager getPersistenceManager() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public PersistenceManager getPersistenceManagerProxy() {
		throw new UnsupportedOperationException();
	}

	@Override
	public PersistenceManager getPersistenceManager(String userName, String password) {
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

	@Override
	public void setOptimistic(boolean v) {
		set("Optimistic", v);
	}

	@Override
	public boolean getOptimistic() {
		return is("Optimistic");
	}

	@Override
	public void setRetainValues(boolean v) {
		set("RetainValues", v);
	}

	@Override
	public boolean getRetainValues() {
		return is("RetainValues");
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
		set("NontransactionalWrite", v);
	}

	@Override
	public boolean getNontransactionalWrite() {
		return is("NontransactionalWrite");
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
		return get("TransactionIsolationLevel");
	}

	@Override
	public void setTransactionIsolationLevel(String v) {
		set("TransactionIsolationLevel", v);
	}

	@Override
	public Properties getProperties() {
		Properties p = new Properties();
		p.putAll(options);
		return p;
	}

	@Override
	public Collection<String> supportedOptions() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public DataStoreCache getDataStoreCache() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public void addInstanceLifecycleListener(InstanceLifecycleListener listener, Class[] classes) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public void removeInstanceLifecycleListener(InstanceLifecycleListener listener) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public void addFetchGroups(FetchGroup... groups) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public void removeFetchGroups(FetchGroup... groups) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public void removeAllFetchGroups() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup getFetchGroup(Class cls, String name) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Set getFetchGroups() {
		throw new UnsupportedOperationException("unfilled");
	}
}
