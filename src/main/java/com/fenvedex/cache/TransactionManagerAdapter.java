package com.fenvedex.cache;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;

/**
 * Joins the JTA transaction manager of the environment, where one is found through JNDI.
 */
public final class TransactionManagerAdapter {

	/**
	 * The names are tried in this order and the first one bound to a TransactionManager wins, so
	 * an earlier entry shadows any later one.
	 */
	static final String[] NAMES = { "java:comp/TransactionManager", "java:appserver/TransactionManager",
			"java:/TransactionManager", "java:pm/TransactionManager" };

	final TransactionManager manager;

	TransactionManagerAdapter(TransactionManager manager) {
		this.manager = manager;
	}

	/**
	 * Returns the adapter of the transaction manager found through JNDI, or null where none is.
	 */
	public static TransactionManagerAdapter lookup() {
		// Throwable is caught so that a missing naming provider, which can surface as an Error,
		// also ends in null.
		try {
			InitialContext ctx = new InitialContext();
			for (String name : NAMES) {
				try {
					Object o = ctx.lookup(name);
					// A name bound to some other kind of object is skipped, just like an unbound
					// name.
					if (o instanceof TransactionManager) {
						return new TransactionManagerAdapter((TransactionManager) o);
					}
				} catch (Exception e) {
					// try the next name
				}
			}
		} catch (Throwable e) {
			// no naming service here
		}
		return null;
	}

	/**
	 * Tells whether a transaction is active to join.
	 */
	public boolean isJoinable() {
		try {
			// Only STATUS_ACTIVE counts, so a transaction that is marked for rollback or is
			// completing is not joinable; a failing status query also reads as not joinable.
			return manager.getStatus() == Status.STATUS_ACTIVE;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Registers a synchronization with the active transaction.
	 */
	public void join(Synchronization sync) {
		try {
			manager.getTransaction().registerSynchronization(sync);
		} catch (Exception e) {
			// Any failure is rethrown as a user error, including a null current transaction, which
			// fails here as a NullPointerException.
			throw Messages.NO_TRANSACTION_MANAGER.create(e);
		}
	}
}
