package com.fenvedex.cache;

import java.util.ArrayDeque;

/**
 * The loads that a context has queued to run together: objects whose instances exist and whose
 * fields are still to be read.
 */
public final class LoadQueue {

	final DatabaseContext context;
	/**
	 * First in, first out: loads run in the order queued.
	 */
	final ArrayDeque<ObjectId> queue = new ArrayDeque<>();

	LoadQueue(DatabaseContext context) {
		this.context = context;
	}

	void add(ObjectId id) {
		queue.add(id);
	}

	boolean isEmpty() {
		return queue.isEmpty();
	}

	ObjectId poll() {
		return queue.poll();
	}

	/**
	 * Runs the queued loads.
	 */
	public void run() {
		// The context runs the loads; this class only holds them.
		context.runQueuedLoads();
	}
}
