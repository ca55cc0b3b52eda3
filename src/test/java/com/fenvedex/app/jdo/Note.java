/*
 * A JDO test class that implements every instance callback interface and appends one line per
 * callback to the shared static log. A test can then read back the exact order of store, load,
 * clear, delete, detach and attach. Tests clear the log before each phase, because the log is
 * static and outlives every instance.
 */
package com.fenvedex.app.jdo;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.listener.AttachCallback;
import javax.jdo.listener.ClearCallback;
import javax.jdo.listener.DeleteCallback;
import javax.jdo.listener.DetachCallback;
import javax.jdo.listener.LoadCallback;
import javax.jdo.listener.StoreCallback;

/** Records its JDO callbacks in a static log; text "fail" makes jdoPreStore throw. */
@PersistenceCapable
public class Note implements StoreCallback, LoadCallback, DeleteCallback, ClearCallback, AttachCallback, DetachCallback {
	/**
	 * Shared by all notes for the life of the class, and nothing here ever clears it.
	 */
	public static final List<String> log = new ArrayList<>();
	public String text;
	@NotPersistent
	public int stores;

	public Note() {
	}

	public Note(String text) {
		this.text = text;
	}

	public void jdoPreStore() {
		// Throws before counting or logging, so a failed store changes neither stores nor the log.
		if ("fail".equals(text)) {
			throw new IllegalStateException("no store");
		}
		stores++;
		log.add("store " + text);
	}

	public void jdoPostLoad() {
		log.add("load " + text);
	}

	public void jdoPreDelete() {
		log.add("delete " + text);
	}

	public void jdoPreClear() {
		log.add("clear " + text);
	}

	public void jdoPreAttach() {
		log.add("preAttach " + text);
	}

	public void jdoPostAttach(Object detached) {
		// Logs whether the object passed in is a different instance; attaching a detached copy
		// onto the managed note logs "postAttach true".
		log.add("postAttach " + (detached != this));
	}

	public void jdoPreDetach() {
		log.add("preDetach " + text);
	}

	public void jdoPostDetach(Object attached) {
		// Logs whether the managed object passed in differs from this copy; detachCopy produces
		// "postDetach true".
		log.add("postDetach " + (attached != this));
	}
}
