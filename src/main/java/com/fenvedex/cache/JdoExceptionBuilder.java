/*
 * Turns runtime exceptions into JDO exceptions. JDO exceptions pass through unchanged. Argument,
 * state, null and cast errors become JDO user exceptions, and any other non-engine exception
 * becomes a fatal internal one. An engine UserException picks its carrier class from its message
 * kind, after its nested runtime exceptions have been mapped recursively.
 */
package com.fenvedex.cache;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;

/**
 * Maps engine exceptions to JDO exceptions: a user exception by the kind of its message onto the
 * _Jdo* carriers (its nested exceptions mapped too); JDO exceptions pass unchanged.
 */
public final class JdoExceptionBuilder extends ErrorHandler {

	/**
	 * Creates the handler; the mapping does not depend on the configuration.
	 */
	public JdoExceptionBuilder(Configuration config) {
	}

	@Override
	public RuntimeException wrap(RuntimeException e) {
		if (e instanceof JDOException) {
			return e;
		}
		if (!(e instanceof UserException)) {
			return e instanceof IllegalArgumentException || e instanceof IllegalStateException
					|| e instanceof NullPointerException || e instanceof ClassCastException
					? new JDOUserException(e.toString(), e) : new JDOFatalInternalException(e.toString(), e);
		}
		UserException ue = (UserException) e;
		Throwable[] nested = ue.getNestedExceptions();
		if (nested != null) {
			// The recursive mapping writes into this clone, not into the array that
			// getNestedExceptions returned.
			nested = nested.clone();
			for (int i = 0; i < nested.length; i++) {
				if (nested[i] instanceof RuntimeException) {
					// Only nested runtime exceptions are mapped; any other nested throwable is
					// kept as it is.
					nested[i] = wrap((RuntimeException) nested[i]);
				}
			}
		}
		Object failed = ue.getFailedObject();
		// A null identity is checked before the switch on the kind, so it wins over whatever kind
		// its message has.
		if (Messages.NULL_IDENTITY.matches(ue)) {
			return new javax.jdo.JDONullIdentityException(ue.getMessage());
		}
		switch (ue.getMsg().getKind()) {
		case Messages.NOT_FOUND:
			// When nested exceptions exist they go to the carrier; otherwise the carrier gets the
			// failed object.
			return nested != null ? new _JdoObjectNotFoundException(ue, nested) : new _JdoObjectNotFoundException(ue, failed);
		case Messages.OPTIMISTIC:
			return nested != null ? new _JdoOptimisticVerificationException(ue, nested)
					: new _JdoOptimisticVerificationException(ue, failed);
		case Messages.ROLLBACK:
			if (Messages.ROLLBACK_ONLY.matches(ue)) {
				return new _JdoFatalDataStoreException(ue, nested); // as Transaction.setRollbackOnly specifies
			}
			// A rollback that has a runtime cause returns that cause, mapped, instead of the user
			// exception.
			return ue.getCause() instanceof RuntimeException ? wrap((RuntimeException) ue.getCause())
					: new _JdoException(ue, nested);
		case Messages.FATAL:
			return new _JdoFatalDataStoreException(ue, nested);
		case Messages.CALLBACK:
			// A callback's own cause takes the place of the nested exceptions.
			return new _JdoUserCallbackException(ue, ue.getCause() != null ? new Throwable[] { ue.getCause() } : nested);
		case Messages.UNSUPPORTED:
			return new _JdoUnsupportedOptionException(ue, nested);
		case Messages.READ_ONLY:
			return new _JdoReadOnlyException(ue, nested);
		case Messages.LOCK:
		case Messages.TIMEOUT:
			return new _JdoException(ue, nested);
		default:
			// Any other kind gives a user exception, or a fatal one when the message is the closed
			// message.
			return Messages.CLOSED.matches(ue) ? new _JdoFatalUserException(ue, nested) : new _JdoUserException(ue, nested);
		}
	}
}
