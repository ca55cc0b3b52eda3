package com.fenvedex.app.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/** A test entity that owns the relationship to its department. */
@Entity
public class Employee {

	@Id
	public int number;
	public String name;
	/**
	 * The owning side. Setting this field, not adding to Department.employees, is what gets
	 * stored.
	 */
	@ManyToOne
	public Department department;

	public Employee() {
	}

	public Employee(int number, String name, Department department) {
		this.number = number;
		this.name = name;
		this.department = department;
	}
}
