/*
 * A JPA test entity that puts most mapping kinds on one class. It has a generated key and a
 * version, scalar and wrapper fields, a date-only temporal, an enum stored by name, a byte array
 * and an embedded address. It also has a self reference, a cascaded one-to-many with orphan
 * removal, a map and a set of basic values, and a transient field. The named query Person.byName
 * selects people whose name equals the :name parameter.
 */
package com.fenvedex.app.jpa;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

/** A test entity with fields of the usual kinds. */
@Entity
@NamedQuery(name = "Person.byName", query = "SELECT p FROM Person p WHERE p.name = :name")
public class Person {

	/**
	 * Stored by constant name because kind uses EnumType.STRING, so reordering these constants
	 * does not change stored values.
	 */
	public enum Kind { ADULT, CHILD }

	@Id
	@GeneratedValue
	public long id;
	@Version
	public long version;
	public String name;
	public int age;
	public double weight;
	/**
	 * A wrapper, so null stays distinct from false.
	 */
	public Boolean active;
	public BigDecimal money;
	public char initial;
	/**
	 * TemporalType.DATE keeps only the date part of birth.
	 */
	@Temporal(TemporalType.DATE)
	public Date birth;
	public java.sql.Timestamp seen;
	@Enumerated(EnumType.STRING)
	public Kind kind;
	public byte[] data;
	@Embedded
	public Address address;
	@ManyToOne
	public Person spouse;
	/**
	 * CascadeType.ALL carries persist and remove on to the phones, and orphanRemoval deletes a
	 * phone once it is taken out of the list.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	public List<Phone> phones = new ArrayList<>();
	public Map<String, Integer> scores = new HashMap<>();
	public Set<String> tags = new HashSet<>();
	/**
	 * The Java transient modifier keeps cache out of the persistent state.
	 */
	public transient String cache;

	public Person() {
	}

	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}
}
