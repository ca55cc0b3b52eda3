package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.persistence.PessimisticLockException;

/**
 * JPA pessimistic lock exception with stored UserException.
 */
public final class _PessimisticLockException extends PessimisticLockException implements UserExceptionCarrier {
    
    UserException userException;
    
    /**
     * The cause is ue.getCause(), so ue is not in the cause chain and is only returned by
     * getUserException(). obj is the entity reported by getObject().
     */
    public _PessimisticLockException(UserException ue, Object obj) {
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
