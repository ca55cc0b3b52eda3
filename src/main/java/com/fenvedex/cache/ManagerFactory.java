package com.fenvedex.cache;

import com.fenvedex.o.MST;
import com.fenvedex.o.QHF;
import com.fenvedex.o.QRH;
import com.fenvedex.o.QRQ;

import java.util.Map;
import java.util.TimeZone;

import javax.persistence.spi.PersistenceUnitTransactionType;

/**
 * The base of the JPA and JDO factories: it opens the database file and holds its storage,
 * schema, shared cache and configuration.
 */
public abstract class ManagerFactory implements QHF, QRH {

	/** The merged properties of the factory. */
	protected Map<String, Object> properties;
	protected PersistenceUnitTransactionType transactionType;
	/** The shared (second level) cache of the database, or null. */
	protected EntityCache sharedCache;
	/** The configuration of the database. */
	protected Configuration configuration;
	protected TimeZone timeZone;

	/**
	 * Returns the configuration of the database.
	 */
	public Configuration getDatabase() {
		return configuration;
	}

	/**
	 * Returns the time zone of the database server, or null for the local one.
	 */
	public TimeZone p() {
		return timeZone;
	}

	/** The snapshot id of the last commit that changed objects, -1 for none since the last reset. */
	long lastChange = -1;

	/**
	 * The factory is the change listener of its store.
	 */
	@Override
	public QRH createListener(MST store, ObjectStore schema) {
		return this;
	}

	/**
	 * Returns the snapshot id of the last reported change (-1 for none).
	 */
	@Override
	public synchronized Object readStatus(QRQ request, ObjectStore schema) {
		return lastChange;
	}

	@Override
	public synchronized void reset() {
		lastChange = -1;
	}

	@Override
	public synchronized void typeChanged(long snapshotId, int typeId) {
		lastChange = Math.max(lastChange, snapshotId);
	}

	@Override
	public synchronized void closeListener() {
		lastChange = -1;
	}
}
