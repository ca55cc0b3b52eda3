package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.persistence.QueryTimeoutException;

/**
 * JPA query timeout exception with stored UserException.
 */
public final class _QueryTimeoutException extends QueryTimeoutException implements UserExceptionCarrier {
    
    UserException userException;
    
    public _QueryTimeoutException(UserException ue) {
        // The cause is ue.getCause() rather than ue, and no entity is recorded. ue is reachable
        // only through getUserException().
        super(ue.getMessage(), ue.getCause());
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
        // Inherited format, bypassing the StackTraceFormatter-based overrides.
        super.printStackTrace(w);
    }
    
}
