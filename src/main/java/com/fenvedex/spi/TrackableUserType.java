package com.fenvedex.spi;

/**
 * The interface of an enhanced user class, used as a prototype or delegate.
 */
public interface TrackableUserType extends Trackable {

	/**
	 * Version checksum of the enhanced class.
	 */
	long __odbGetVersionCrc();

	Object __odbNewInstance();

	void __odbClear();
}
