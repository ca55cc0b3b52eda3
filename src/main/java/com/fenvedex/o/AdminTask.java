package com.fenvedex.o;

import com.fenvedex.cache.FastHashMap;

/**
 * An admin task of a store, run once, directly or by a ThreadedTaskHandle.
 */
public abstract class AdminTask implements Runnable {

    final MST store;
    final FastHashMap control;
    volatile Object result;
    volatile RuntimeException failure;

    AdminTask(MST store, FastHashMap control) {
        this.store = store;
        this.control = control;
    }

    @Override
    public final void run() {
        try {
            // A null result from execute looks the same as not having completed.
            result = execute();
        } catch (RuntimeException e) {
            // Stored before rethrowing, so a handle can report the failure and the running thread
            // still sees it.
            failure = e;
            throw e;
        }
    }

    abstract Object execute();

    /** Returns the result of the task, null before it completed. */
    public Object getResult() {
        return result;
    }

    /** Returns the error the task failed with, or null. */
    public RuntimeException getFailure() {
        return failure;
    }
}
