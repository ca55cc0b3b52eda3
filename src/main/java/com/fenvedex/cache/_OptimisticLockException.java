package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.persistence.OptimisticLockException;

/**
 * JPA optimistic lock exception with stored UserException.
 */
public final class _OptimisticLockException extends OptimisticLockException implements UserExceptionCarrier {
    
    UserException userException;
    
    /**
     * The cause is ue.getCause(), not ue itself, so ue stays out of the cause chain. obj is the
     * entity reported by getObject().
     */
    public _OptimisticLockException(UserException ue, Object obj) {
        super(ue.getMessage(), ue.getCause(), obj);
        this.userException = ue;
    }
    
	/**
	 * Prints the object stack trace to a stream.
	 */
    @Override
	public void printStackTrace(PrintStream s)  {
		s.print(StackTraceFormatter.formatStackTrace(this));
	}
	
	/**
	 * Prints the object stack trace to a writer.
	 */
    @Override
	public void printStackTrace(PrintWriter w)  {
		w.print(StackTraceFormatter.formatStackTrace(this));
	}

    @Override
    public UserException getUserException() {
        return userException;
    }

    @Override
    public void printDefaultStackTrace(PrintWriter w) {
        // Inherited format, bypassing StackTraceFormatter.
        super.printStackTrace(w);
    }
    
}
