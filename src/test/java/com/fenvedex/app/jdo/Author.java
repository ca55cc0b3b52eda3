package com.fenvedex.app.jdo;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.annotations.PersistenceCapable;

/** Datastore identity (OID); a reference and a list of application-identity books. */
@PersistenceCapable
public class Author {
	public String name;
	public int born;
	public Author mentor;
	/**
	 * Starts empty, not null, so books can be added before the author is stored.
	 */
	public List<Book> books = new ArrayList<>();

	public Author() {
	}

	public Author(String name, int born) {
		this.name = name;
		this.born = born;
	}
}
