package com.fenvedex.cache;

public final class TaskScheduler implements Runnable {
	
	int threadCount;
	
	long sequence;
	
	final PriorityHeap queue = new PriorityHeap(256);
	
	boolean stopped;
	
	public TaskScheduler (Configuration config) {
		// With a thread count of 1 no worker thread starts, and submit runs every task on the
		// calling thread.
		int thc = 1;
		// Start new threads if needed.
		if (thc > 1) {
			for (int i = threadCount; i < thc; i++) {
				Thread t = new Thread(this);
				t.setName("ODB-Worker-" + t.getId());
				t.setDaemon(true);
				t.start();
			}
		}
		threadCount = thc;
		stopped = false;
	}
	
	public void submit (Task tsk) {
		if (threadCount > 1 && tsk.getParent () == null) {
			tsk.markStarted ();
			// Root tasks are executed in worker threads.
			synchronized (this) {
				// The increasing sequence number gives later root tasks a higher priority value,
				// so equal base priorities never tie.
				tsk.priority += sequence++;
				// Notify threads if any is waiting.
				if (queue.isEmpty()) {
					notifyAll();
				}
				queue.add(tsk);
			}
		} else {
			// Otherwise the task is executed in the current thread.
			tsk.execute ();
		}
	}
	
	@Override
	public void run () {
		for (;;) {
			Task tsk = null;
			synchronized (this) {
				while (queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						// Ignore.
					}
				}
				
				if (stopped) {
					return;
				}
				
				tsk = (Task) queue.poll();
			}
			
			// runTask is used rather than execute because submit already called markStarted, so
			// the count is raised only once.
			tsk.runTask();
		}
	}

}
