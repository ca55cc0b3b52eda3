package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOFatalDataStoreException;

/**
 * A JDO fatal datastore exception with stored UserException.
 */
public final class _JdoFatalDataStoreException extends JDOFatalDataStoreException implements UserExceptionCarrier {

    UserException userException;

    /**
     * Unlike _JdoException, no failed object reaches the superclass, only the message and nested
     * exceptions. ue is not one of the nested causes.
     */
    _JdoFatalDataStoreException(UserException ue, Throwable[] nestedExceptions) {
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
        // Inherited format, not the StackTraceFormatter one used by the printStackTrace overrides.
        super.printStackTrace(w);
    }

}
