package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.persistence.NoResultException;

/**
 * JPA no result exception with stored UserException.
 */
public final class _NoResultException extends NoResultException implements UserExceptionCarrier {
    
    UserException userException;
    
    public _NoResultException(UserException ue) {
        // NoResultException takes only a message, so no cause is attached. ue is reachable only
        // through getUserException(), and a null ue throws NullPointerException.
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
        // Inherited format, bypassing StackTraceFormatter.
        super.printStackTrace(w);
    }
    
}
