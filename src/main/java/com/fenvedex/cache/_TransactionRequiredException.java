package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.persistence.TransactionRequiredException;

/**
 * JPA transaction required exception with stored UserException.
 */
public final class _TransactionRequiredException extends TransactionRequiredException implements UserExceptionCarrier {
    
    UserException userException;
    
    public _TransactionRequiredException(UserException ue) {
        // Only the message is passed and no cause is set. ue is reachable only through
        // getUserException(), and a null ue throws NullPointerException.
        super(ue.getMessage());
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
