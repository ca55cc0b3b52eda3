package com.fenvedex.app.jpa;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

/** A test entity with an inverse (mapped-by) collection and an assigned key. */
@Entity
public class Department {

	@Id
	public String code;
	public String title;
	/**
	 * Inverse side: filled from Employee.department and ordered by name descending. It has no
	 * initializer, so it is null until set or loaded.
	 */
	@OneToMany(mappedBy = "department")
	@OrderBy("name DESC")
	public List<Employee> employees;

	public Department() {
	}

	public Department(String code, String title) {
		this.code = code;
		this.title = title;
	}
}
