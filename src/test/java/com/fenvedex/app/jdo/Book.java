/*
 * A JDO test class with one long primary key, which gives it LongIdentity; the key is filled from
 * the nontransactional sequence bookSeq declared on the class itself.
 */
package com.fenvedex.app.jdo;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Sequence;
import javax.jdo.annotations.SequenceStrategy;

/** Application identity (LongIdentity) with a key from a named sequence. */
@PersistenceCapable
@Sequence(name = "bookSeq", strategy = SequenceStrategy.NONTRANSACTIONAL)
public class Book {
	/**
	 * JdoPersistenceTest.sequences relies on this key coming from bookSeq: after two stored books,
	 * the sequence's next value is 3.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.SEQUENCE, sequence = "bookSeq")
	public long id;
	public String title;

	public Book() {
	}

	public Book(String title) {
		this.title = title;
	}
}
