/*
 * Carries a UserException inside a JDO object-not-found exception, so callers can catch the
 * standard JDO type and still reach the stored UserException through getUserException. Both
 * constructors take the superclass message from the UserException. Both printStackTrace overloads
 * print StackTraceFormatter output, while printDefaultStackTrace keeps the inherited layout.
 */
package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOObjectNotFoundException;

public final class _JdoObjectNotFoundException extends JDOObjectNotFoundException
        implements UserExceptionCarrier {

    UserException userException;

    _JdoObjectNotFoundException(UserException ue, Throwable[] nestedExceptions) {
        super(ue.getMessage(), nestedExceptions);
        this.userException = ue;
    }

    /**
     * Passes a failed object to the superclass in place of the nested exceptions the other
     * constructor takes.
     */
    _JdoObjectNotFoundException(UserException ue, Object failedObject) {
        super(ue.getMessage(), failedObject);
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
