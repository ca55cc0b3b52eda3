/*
 * Translates engine runtime exceptions into the exceptions a JPA caller expects, through the
 * single static method wrap. A UserException is sorted by the kind of its message. Any other
 * exception is returned as is when it is already a PersistenceException or one of the three
 * standard argument, state or unsupported exceptions; otherwise it is wrapped in a
 * PersistenceException. The rollback case calls wrap again on its cause.
 */
package com.fenvedex.cache;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceException;

/**
 * Maps engine exceptions to JPA exceptions: a user exception by the kind of its message, onto
 * the _* carriers or the standard exceptions; API exceptions pass unchanged and any other
 * exception becomes a PersistenceException.
 */
public final class PersistenceExceptions {

	public static RuntimeException wrap(RuntimeException e) {
		if (!(e instanceof UserException)) {
			return e instanceof PersistenceException || e instanceof IllegalArgumentException
					|| e instanceof IllegalStateException || e instanceof UnsupportedOperationException ? e
					: new PersistenceException(e.toString(), e);
		}
		UserException ue = (UserException) e;
		Object failed = ue.getFailedObject();
		switch (ue.getMsg().getKind()) {
		case Messages.ARGUMENT:
			return new IllegalArgumentException(ue.getMessage(), ue);
		case Messages.STATE:
			return new IllegalStateException(ue.getMessage(), ue);
		case Messages.NOT_FOUND:
			// EntityNotFoundException offers no constructor taking a cause, so initCause attaches
			// the original and the cast restores the return type.
			return (RuntimeException) new EntityNotFoundException(ue.getMessage()).initCause(ue);
		case Messages.EXISTS:
			return new EntityExistsException(ue.getMessage(), ue);
		case Messages.LOCK:
			// Within the lock kind, only a message matching LOCKED becomes a pessimistic lock
			// exception; every other lock message is reported as a lock timeout.
			return Messages.LOCKED.matches(ue) ? new _PessimisticLockException(ue, failed)
					: new _LockTimeoutException(ue, failed);
		case Messages.OPTIMISTIC:
			return new _OptimisticLockException(ue, failed);
		case Messages.ROLLBACK:
			Throwable cause = ue.getCause();
			// A rollback caused by an inactive transaction yields the cause's own translation
			// instead of a rollback exception.
			if (Messages.TRANSACTION_INACTIVE.matches(cause)) {
				return wrap((RuntimeException) cause);
			}
			return new _RollbackException(ue, cause instanceof RuntimeException ? wrap((RuntimeException) cause) : cause);
		case Messages.NO_RESULT:
			return new _NoResultException(ue);
		case Messages.NON_UNIQUE:
			return new _NonUniqueResultException(ue);
		case Messages.TX_REQUIRED:
			return new _TransactionRequiredException(ue);
		case Messages.TIMEOUT:
			return new _QueryTimeoutException(ue);
		case Messages.UNSUPPORTED:
			return new UnsupportedOperationException(ue.getMessage(), ue);
		// A callback's own runtime exception is rethrown unwrapped; a checked or null cause falls
		// to the generic carrier.
		case Messages.CALLBACK:
			return ue.getCause() instanceof RuntimeException ? (RuntimeException) ue.getCause()
					: _PersistenceException.create(true, ue);
		default:
			return _PersistenceException.create(true, ue);
		}
	}
}
