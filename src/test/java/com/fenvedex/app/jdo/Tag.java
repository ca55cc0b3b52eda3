package com.fenvedex.app.jdo;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;

/** Application identity by a String key (StringIdentity). */
@PersistenceCapable
public class Tag {
	/**
	 * A String key, so the id is a StringIdentity of Tag and the label.
	 */
	@PrimaryKey
	public String label;
	public int uses;

	public Tag() {
	}

	public Tag(String label, int uses) {
		this.label = label;
		this.uses = uses;
	}
}
