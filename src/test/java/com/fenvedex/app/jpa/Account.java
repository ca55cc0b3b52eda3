/*
 * A JPA test entity, keyed by number and versioned by version, with seven lifecycle callbacks.
 * Each callback appends its name to the in-memory events list through event. Setting the static
 * failOn to one callback name makes exactly that callback throw, so a test can check how a failing
 * callback is handled.
 */
package com.fenvedex.app.jpa;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Transient;
import javax.persistence.Version;

/** A versioned test entity that records its lifecycle callbacks. */
@Entity
public class Account {

	/** The callback that throws, or null. */
	public static String failOn;

	@Id
	public int number;
	@Version
	public int version;
	public int balance;
	@Transient
	public List<String> events = new ArrayList<>();

	public Account() {
	}

	public Account(int number, int balance) {
		this.number = number;
		this.balance = balance;
	}

	/**
	 * Records the name before comparing it with failOn, so the failing callback still shows in
	 * events. A null failOn never matches, because equals with null returns false.
	 */
	void event(String name) {
		events.add(name);
		if (name.equals(failOn)) {
			throw new IllegalStateException("callback " + name + " failed");
		}
	}

	@PrePersist
	void prePersist() {
		event("PrePersist");
	}

	@PostPersist
	void postPersist() {
		event("PostPersist");
	}

	@PreUpdate
	void preUpdate() {
		event("PreUpdate");
	}

	@PostUpdate
	void postUpdate() {
		event("PostUpdate");
	}

	@PreRemove
	void preRemove() {
		event("PreRemove");
	}

	@PostRemove
	void postRemove() {
		event("PostRemove");
	}

	@PostLoad
	void postLoad() {
		event("PostLoad");
	}
}
