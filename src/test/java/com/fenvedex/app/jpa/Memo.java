/*
 * JPA test classes for callback inheritance. Memo overrides the PrePersist hook of its mapped
 * superclass Audited, keeps Audited's PostLoad method beside its own, and names MemoListener as an
 * entity listener. All three classes append to the one events list inherited from Audited, so a
 * test can read which callbacks ran and in what order.
 */
package com.fenvedex.app.jpa;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Transient;

/** A test entity whose mapped superclass has callbacks, one of them overridden, and a listener class. */
@Entity
@EntityListeners(MemoListener.class)
public class Memo extends Audited {

	@Id
	public long id;

	public Memo() {
	}

	public Memo(long id) {
		this.id = id;
	}

	/**
	 * Overrides Audited.hook, so calling hook on a Memo runs only this body and never appends
	 * "Audited.hook".
	 */
	@Override
	@PrePersist
	void hook() {
		events.add("Memo.hook");
	}

	@PostLoad
	void memoLoad() {
		events.add("Memo.memoLoad");
	}
}

/**
 * Holds the events list and the callbacks that Memo inherits; being abstract, it is never
 * instantiated on its own.
 */
@MappedSuperclass
abstract class Audited {

	@Transient
	public List<String> events = new ArrayList<>();

	@PrePersist
	void hook() {
		events.add("Audited.hook");
	}

	@PostLoad
	void auditLoad() {
		events.add("Audited.auditLoad");
	}
}

/**
 * Each method takes the entity as a parameter and casts it to Audited, so this listener works only
 * for entities that extend Audited.
 */
class MemoListener {

	@PrePersist
	void prePersist(Object memo) {
		((Audited) memo).events.add("MemoListener.PrePersist");
	}

	@PostLoad
	void postLoad(Object memo) {
		((Audited) memo).events.add("MemoListener.PostLoad");
	}
}
