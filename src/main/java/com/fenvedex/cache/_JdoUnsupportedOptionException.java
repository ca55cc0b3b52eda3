package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOUnsupportedOptionException;

/**
 * A JDO unsupported option exception with stored UserException.
 */
public final class _JdoUnsupportedOptionException extends JDOUnsupportedOptionException implements UserExceptionCarrier {

    UserException userException;

    /**
     * Package-private, so instances are created only within com.fenvedex.cache. The message comes
     * from ue, and the nested exceptions are stored as given.
     */
    _JdoUnsupportedOptionException(UserException ue, Throwable[] nestedExceptions) {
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
        // Inherited format, bypassing the StackTraceFormatter-based overrides.
        super.printStackTrace(w);
    }

}
