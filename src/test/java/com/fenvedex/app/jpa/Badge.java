package com.fenvedex.app.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

/** A test entity with property access (its id on a getter) and an entity name of its own. */
@Entity(name = "Pass")
public class Badge {

	private long number;
	private String holder;
	private int holderSets;

	public Badge() {
	}

	public Badge(long number, String holder) {
		this.number = number;
		this.holder = holder;
	}

	@Id
	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getHolder() {
		return holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
		holderSets++;
	}

	/** Tells how often the holder was set through the setter. */
	@Transient
	public int getHolderSets() {
		return holderSets;
	}
}
