package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOFatalUserException;

/**
 * A JDO fatal user exception with stored UserException.
 */
public final class _JdoFatalUserException extends JDOFatalUserException implements UserExceptionCarrier {

    UserException userException;

    _JdoFatalUserException(UserException ue, Throwable[] nestedExceptions) {
        // Message and failed object come from ue. ue is reachable only through getUserException(),
        // not as a nested exception.
        super(ue.getMessage(), nestedExceptions, ue
                .getFailedObject());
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
        // The super call skips the overrides above, which would print through StackTraceFormatter.
        super.printStackTrace(w);
    }

}
