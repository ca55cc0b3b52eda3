/*
 * Tracks a tree of tasks in which each task's AtomicInteger value counts its own run plus its
 * started children. markStarted increments both the task and its parent; finish decrements and, on
 * reaching zero, runs onComplete and then calls finish on the parent. A Throwable from compute is
 * stored on the task and every ancestor, so execute on the root rethrows it after awaitPending(0)
 * has waited for the count to drain. Tasks compare by priority alone.
 */
package com.fenvedex.cache;

import java.util.concurrent.atomic.AtomicInteger;

public class Task extends AtomicInteger implements Comparable {

	protected final Task parent;
	
	protected long priority;
	
	/** Non-null means that the task has failed. */
	protected Throwable failure;
	
	public Task (Task parent, long priority) {
		super (0);
		this.parent = parent;
		this.priority = priority;
	}
	
	public final Task getParent () {
		return parent;
	}
	
	public final long getPriority () {
		return priority;
	}
	
	public final void execute () {
		markStarted ();
		runTask ();

		// Wait for pending sub-tasks and rethrow any failure.
		rethrowFailure ();
	}
	
	public final void rethrowFailure () {
		awaitPending (0);
		if (failure != null) {
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			} else {
				throw new InternalException (failure);
			}
		}
	}
	
	public final void awaitPending (int atMost) {
		// The unlocked check avoids synchronizing when nothing is pending. The loop checks again
		// under the lock because finish calls notifyAll after every decrement, not only the last
		// one.
		if (get() > atMost) {
			synchronized (this) {
				while (get () > atMost) {
					try {
						wait ();
					} catch (InterruptedException e) {
						// Ignore.
					}
				}
			}
		}
	}
	
	//
	// Implementation.
	//
	
	final void runTask () {
try {

		compute ();
		
} catch (Throwable e) {
		for (Task tsk = this; tsk != null; tsk = tsk.parent) {
			tsk.failure = e;
		}
} finally {
		finish ();
}
	}
	
	final void markStarted () {
		if (parent != null) {
			parent.incrementAndGet ();
		}
		incrementAndGet ();
	}
	
	void finish () {
		if (decrementAndGet () == 0) {
			
			// The last activity within the task tree finished.
			try {
				onComplete ();
			} finally {
				if (parent != null) {
					parent.finish ();
				}
			}
		}
		synchronized (this) {
			notifyAll ();
		}
	}
	
	public void compute () {
	}
	
	public void onComplete () {
	}
	
	@Override
	public final int compareTo(Object o) {
		long op = ((Task) o).priority;
		
		if (priority < op) return -1;
		if (priority > op) return 1;
		return 0;
	}
}
