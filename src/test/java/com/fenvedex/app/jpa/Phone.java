package com.fenvedex.app.jpa;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/** A test entity referenced by Person with cascade. */
@Entity
public class Phone {

	/**
	 * Generated on persist, also when the persist cascades from Person.phones.
	 */
	@Id
	@GeneratedValue
	public long id;
	public String number;

	public Phone() {
	}

	public Phone(String number) {
		this.number = number;
	}
}
