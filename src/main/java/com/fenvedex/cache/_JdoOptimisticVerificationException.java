/*
 * Carries a UserException inside a JDO optimistic verification exception, so callers can catch the
 * standard JDO type while getUserException returns the stored UserException. Each constructor
 * takes the superclass message from the UserException. StackTraceFormatter builds the
 * printStackTrace output for streams and writers, and printDefaultStackTrace falls back to the
 * inherited format.
 */
package com.fenvedex.cache;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDOOptimisticVerificationException;

public final class _JdoOptimisticVerificationException
       extends JDOOptimisticVerificationException implements UserExceptionCarrier {

    UserException userException;

    _JdoOptimisticVerificationException(UserException ue, Throwable[] nestedExceptions) {
        super(ue.getMessage(), nestedExceptions);
        this.userException = ue;
    }

    /**
     * Records a failed object on the superclass in place of the nested exceptions the other
     * constructor takes.
     */
    _JdoOptimisticVerificationException(UserException ue, Object failedObject) {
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
