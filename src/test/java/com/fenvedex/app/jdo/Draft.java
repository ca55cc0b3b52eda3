/*
 * A JDO test class whose key, code and serial are filled in by the store when a draft is made
 * persistent. Its field-level defaultFetchGroup settings and the class-level withNext group decide
 * which fields a detached copy carries.
 */
package com.fenvedex.app.jdo;

import javax.jdo.annotations.FetchGroup;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/** Generated values (a UUID key and code, an INCREMENT serial) and fetch groups from metadata. */
@PersistenceCapable
@FetchGroup(name = "withNext", members = @Persistent(name = "next"))
public class Draft {
	/**
	 * UUIDHEX yields a 32-character lowercase hex key, which JdoPersistenceTest checks against
	 * [0-9a-f]{32}.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.UUIDHEX)
	public String id;
	/**
	 * UUIDSTRING yields a 16-character string that differs for each draft, including drafts stored
	 * only by reachability.
	 */
	@Persistent(valueStrategy = IdGeneratorStrategy.UUIDSTRING)
	public String code;
	/**
	 * INCREMENT gives each stored draft a positive serial, different from the serial of its
	 * parent.
	 */
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	public long serial;
	public String title;
	/**
	 * Left out of the default fetch group, so a plain detached copy has a null body.
	 */
	@Persistent(defaultFetchGroup = "false")
	public String body;
	/**
	 * A reference placed in the default fetch group, so a plain detached copy carries its parent.
	 */
	@Persistent(defaultFetchGroup = "true")
	public Draft parent;
	/**
	 * Neither in the default group nor marked, so it is detached only once the withNext group is
	 * added to the fetch plan.
	 */
	public Draft next;

	public Draft() {
	}

	public Draft(String title) {
		this.title = title;
		this.body = "body of " + title;
	}
}
