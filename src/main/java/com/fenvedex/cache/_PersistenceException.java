package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.persistence.PersistenceException;

/**
 * JPA persistence exception with stored UserException.
 */
public final class _PersistenceException extends PersistenceException implements UserExceptionCarrier {

    UserException userException;
    
    /**
     * When carrier is false, the result is a plain PersistenceException that does not implement
     * UserExceptionCarrier, and ue is then reachable only as its cause.
     */
    public static PersistenceException create(boolean carrier, UserException ue) {
    	if(carrier) {
    		return new _PersistenceException(ue);
    	} else {
    		return new PersistenceException(ue.getMessage(), ue);
    	}
    }

    /**
     * Here ue is also the cause, unlike the lock exceptions, which pass ue.getCause().
     */
    _PersistenceException(UserException ue) {
        super(ue.getMessage(), ue);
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
