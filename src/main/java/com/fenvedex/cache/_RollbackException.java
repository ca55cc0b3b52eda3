package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.persistence.RollbackException;

/**
 * JPA rollback exception with stored UserException.
 */
public final class _RollbackException extends RollbackException implements UserExceptionCarrier {
    
    UserException userException;
    
    public _RollbackException(UserException ue, Throwable cause) {
        // The cause is supplied separately and need not relate to ue. ue is in the cause chain
        // only if the caller passes it as cause.
        super(ue.getMessage(), cause);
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
