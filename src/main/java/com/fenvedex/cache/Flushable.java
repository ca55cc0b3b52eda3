package com.fenvedex.cache;

/**
 * A listener that buffers work and can be flushed.
 */
public interface Flushable {

	void flush();
}
