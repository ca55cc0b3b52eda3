package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOUserCallbackException;

/**
 * A JDO user callback exception with stored UserException.
 */
public final class _JdoUserCallbackException extends JDOUserCallbackException implements UserExceptionCarrier {
    
    UserException userException;
    
    /**
     * Only the message and nested exceptions reach the superclass. ue is kept for
     * getUserException() and is not itself a nested cause.
     */
    _JdoUserCallbackException(UserException ue, Throwable[] nestedExceptions) {
        super(ue.getMessage(), nestedExceptions);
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
