package com.fenvedex.cache;

import java.util.HashMap;

/**
 * An error that the user of the database can act on, made by a {@link Messages} constant.
 */
public class UserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	final Messages msg;
	Object failedObject;
	Throwable[] nested;
	HashMap<String, Object> properties;

	/**
	 * failedObject and properties start unset, and nested may be null.
	 */
	UserException(Messages msg, String text, Throwable cause, Throwable[] nested) {
		super(text, cause);
		this.msg = msg;
		this.nested = nested;
	}

	/**
	 * Returns the message constant this exception was made by.
	 */
	public Messages getMsg() {
		return msg;
	}

	public Object getFailedObject() {
		return failedObject;
	}

	/**
	 * Sets the failed object and returns this exception.
	 */
	public UserException withObject(Object failed) {
		// Returns this so the object can be attached at the throw site.
		failedObject = failed;
		return this;
	}

	/**
	 * Returns the exceptions that this one reports together, or null.
	 */
	public Throwable[] getNestedExceptions() {
		return nested;
	}

	public Object getProperty(String name) {
		// There is no map until the first setProperty, so every name reads as null until then.
		return properties != null ? properties.get(name) : null;
	}

	public void setProperty(String name, Object value) {
		if (properties == null) {
			properties = new HashMap<>(4);
		}
		properties.put(name, value);
	}
}
