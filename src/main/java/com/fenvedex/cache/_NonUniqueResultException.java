package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.persistence.NonUniqueResultException;

/**
 * JPA non unique result exception with stored UserException.
 */
public final class _NonUniqueResultException extends NonUniqueResultException implements UserExceptionCarrier {
    
    UserException userException;
    
    public _NonUniqueResultException(UserException ue) {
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
