package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOUserException;

/**
 * A JDO user exception with stored UserException.
 */
public final class _JdoUserException extends JDOUserException implements UserExceptionCarrier {

    UserException userException;

    _JdoUserException(UserException ue, Throwable[] nestedExceptions) {
        // The failed object comes from ue, so getFailedObject() here returns what ue held at
        // construction time.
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
        // Inherited format, bypassing the StackTraceFormatter-based overrides.
        super.printStackTrace(w);
    }

}
