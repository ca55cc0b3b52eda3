/*
 * A JPA embeddable holding a street and a city, stored inside its owning entity such as
 * Person.address.
 */
package com.fenvedex.app.jpa;

import javax.persistence.Embeddable;

/** A test embeddable. */
@Embeddable
public class Address {

	public String street;
	public String city;

	public Address() {
	}

	public Address(String street, String city) {
		this.street = street;
		this.city = city;
	}
}
