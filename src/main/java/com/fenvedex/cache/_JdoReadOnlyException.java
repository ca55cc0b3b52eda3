package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOReadOnlyException;

/**
 * A JDO read-only exception with stored UserException.
 */
public final class _JdoReadOnlyException extends JDOReadOnlyException implements UserExceptionCarrier {

    UserException userException;

    /**
     * Only the message and nested exceptions are passed, so any failed object held by ue is not
     * forwarded. A null ue fails on getMessage().
     */
    _JdoReadOnlyException(UserException ue, Throwable[] nestedExceptions) {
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
        // Prints the inherited format instead of the StackTraceFormatter one used above.
        super.printStackTrace(w);
    }

}
