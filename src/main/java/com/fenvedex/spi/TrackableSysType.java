package com.fenvedex.spi;

/**
 * A lazy tracked system value (collection, map or date) that may still hold its stored content.
 */
public interface TrackableSysType {

	/**
	 * Returns the stored content that is not loaded yet, or null when loaded.
	 */
	Object __odbGetContent();
}
