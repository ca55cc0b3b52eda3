/*
 * Runs a task on a daemon thread and lets callers wait with a timeout. await rethrows the task's
 * own failure, returns the result once the thread has finished, and returns null if the wait ends
 * first. start must come before await or isDone.
 */
package com.fenvedex.o;

/**
 * Runs an admin task on its own thread.
 */
public final class ThreadedTaskHandle extends AdminTaskHandle {

    AdminTask task;
    Thread thread;
    /**
     * Volatile so that other threads see the worker's completion.
     */
    volatile boolean done;

    public ThreadedTaskHandle() {
    }

    public void start(AdminTask task) {
        this.task = task;
        thread = new Thread(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                // kept by the task and rethrown by await
            } finally {
                done = true;
            }
        }, "Task-" + task.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public Object await(long timeoutMillis) {
        try {
            thread.join(timeoutMillis);
        } catch (InterruptedException e) {
            // An interrupted wait restores the interrupt flag and falls through to the checks.
            Thread.currentThread().interrupt();
        }
        if (task.getFailure() != null) {
            throw task.getFailure();
        }
        return done ? task.getResult() : null;
    }

    @Override
    public boolean isDone() {
        return done;
    }
}
