/*
 * A JDO class whose identity is the pair of isbn and printing, carried by the nested Key class.
 * Key's toString and String constructor form a round trip, such as Key("978", 2) to "978:2" and
 * back. That round trip lets a key be rebuilt from text through newObjectIdInstance or
 * getObjectById(Class, String).
 */
package com.fenvedex.app.jdo;

import java.io.Serializable;

import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;

/** Composite application identity with a standard object id class. */
@PersistenceCapable(identityType = IdentityType.APPLICATION, objectIdClass = Edition.Key.class)
public class Edition {
	@PrimaryKey
	public String isbn;
	@PrimaryKey
	public int printing;
	public String title;

	public Edition() {
	}

	public Edition(String isbn, int printing, String title) {
		this.isbn = isbn;
		this.printing = printing;
		this.title = title;
	}

	/** The object id class: public key fields, a String constructor for its toString form. */
	public static class Key implements Serializable {
		public String isbn;
		public int printing;

		public Key() {
		}

		public Key(String isbn, int printing) {
			this.isbn = isbn;
			this.printing = printing;
		}

		/**
		 * Splits at the first colon, so "978:2" gives isbn "978" and printing 2. Text with no
		 * colon makes indexOf return -1, and substring then throws.
		 */
		public Key(String text) {
			this(text.substring(0, text.indexOf(':')), Integer.parseInt(text.substring(text.indexOf(':') + 1)));
		}

		@Override
		public String toString() {
			return isbn + ":" + printing;
		}

		@Override
		public boolean equals(Object o) {
			// Compares both key parts, so a key rebuilt from text equals the one returned by
			// getObjectId; isbn must be non-null here and in hashCode.
			return o instanceof Key && ((Key) o).isbn.equals(isbn) && ((Key) o).printing == printing;
		}

		@Override
		public int hashCode() {
			// Multiplies the isbn hash by 31 and adds the printing, consistent with equals; "978"
			// with printing 2 and with printing 3 hash exactly 1 apart.
			return isbn.hashCode() * 31 + printing;
		}
	}
}
