package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOException;

/**
 * A general JDOException with stored UserException.
 */
public class _JdoException extends JDOException implements UserExceptionCarrier {

    UserException userException;

    /**
     * Message and failed object are copied from ue. ue is kept for getUserException() but is not a
     * nested cause. A null ue throws NullPointerException here.
     */
    _JdoException(UserException ue, Throwable[] nestedExceptions) {
        super(ue.getMessage(), nestedExceptions, ue.getFailedObject());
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
        // Calls the inherited printing, bypassing the StackTraceFormatter-based overrides above.
        super.printStackTrace(w);
    }

}
