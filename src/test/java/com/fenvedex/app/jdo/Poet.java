package com.fenvedex.app.jdo;

import javax.jdo.annotations.PersistenceCapable;

/** A subclass, for extents with and without subclasses. */
@PersistenceCapable
public class Poet extends Author {
	/**
	 * An extent of Author with subclasses lists Poet; without subclasses it does not.
	 */
	public String style;

	public Poet() {
	}

	public Poet(String name, int born, String style) {
		super(name, born);
		this.style = style;
	}
}
