package com.fenvedex.o;

/**
 * A running admin task.
 */
public abstract class AdminTaskHandle {

    /**
     * Waits for the task at most the given time (0 without a limit) and returns its result, null
     * if it is not done; rethrows the error the task failed with.
     */
    public abstract Object await(long timeoutMillis);

    public abstract boolean isDone();
}
