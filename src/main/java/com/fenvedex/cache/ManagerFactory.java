package com.fenvedex.cache;

import com.fenvedex.o.CFG;
import com.fenvedex.o.MST;
import com.fenvedex.o.StoreListenerFactory;
import com.fenvedex.o.StoreListener;
import com.fenvedex.o.QRQ;
import com.fenvedex.o.SchemaUnit;

import java.util.Map;
import java.util.TimeZone;

import javax.persistence.spi.PersistenceUnitTransactionType;

/**
 * The base of the JPA and JDO factories: it opens the database file and holds its storage,
 * schema, shared cache and configuration.
 */
public abstract class ManagerFactory implements StoreListenerFactory, StoreListener {

	/** The merged properties of the factory. */
	protected Map<String, Object> properties;
	protected PersistenceUnitTransactionType transactionType;
	/** The shared (second level) cache of the database, or null. */
	protected EntityCache sharedCache;
	/** The configuration of the database. */
	protected Configuration configuration;
	protected TimeZone timeZone;
	/** The store of the database file and its schema. */
	protected MST storage;
	protected ObjectStore store;

	/**
	 * Opens (or creates) the database file named by a path or a "file:" URL, with the schema's
	 * error handler (null for the JPA one that MST.initSchema makes), and the shared cache. The
	 * file is closed again when this fails.
	 */
	protected void open(String url, ErrorHandler errors, boolean readOnly, long cacheSize) {
		// Only a "file:" prefix is dropped; any other string is taken as a path.
		String path = url.startsWith("file:") ? url.substring(5) : url;
		CFG cfg = new CFG(properties);
		// The configuration is set before opening, so it is kept even when the open fails.
		configuration = cfg;
		storage = MST.open(cfg, this, path, 0);
		try {
			// With null, initSchema makes the JPA handler; otherwise the schema is built here with
			// the given handler.
			if (errors == null) {
				storage.initSchema(readOnly);
			} else {
				ClassLoader loader = MST.class.getClassLoader();
				storage.setSchema(new ObjectStore(storage, loader, new SchemaCatalog(cfg, SchemaUnit.DEFAULT, loader),
						SchemaUnit.DEFAULT, null, errors, readOnly));
			}
			storage.attachListener();
		} catch (RuntimeException e) {
			// The listener is closed before the original exception is rethrown.
			storage.closeListener();
			throw e;
		}
		// Store and shared cache are set only after a successful open.
		store = storage.getSchema();
		sharedCache = new EntityCache(cacheSize);
		sharedCache.setStore(store);
	}

	/**
	 * Returns the configuration of the database.
	 */
	public Configuration getDatabase() {
		return configuration;
	}

	/**
	 * Returns the time zone of the database server, or null for the local one.
	 */
	public TimeZone getServerTimeZone() {
		return timeZone;
	}

	/** The snapshot id of the last commit that changed objects, -1 for none. */
	long lastChange = -1;

	/**
	 * The factory is the change listener of its store.
	 */
	@Override
	public StoreListener createListener(MST store, ObjectStore schema) {
		// The same factory serves every store.
		return this;
	}

	/**
	 * Returns the snapshot id of the last reported change (-1 for none).
	 */
	@Override
	public synchronized Object readStatus(QRQ request, ObjectStore schema) {
		// Synchronized with typeChanged, so a reader sees the latest maximum.
		return lastChange;
	}

	/**
	 * The schema changed: the store counts anew the record trees that its size check sums.
	 */
	@Override
	public void reset() {
		storage.resetCache();
	}

	@Override
	public synchronized void typeChanged(long snapshotId, int typeId) {
		// The maximum keeps a late report of an older snapshot from moving the value back.
		lastChange = Math.max(lastChange, snapshotId);
	}

	@Override
	public synchronized void closeListener() {
		// Back to -1, meaning no change reported.
		lastChange = -1;
	}
}
