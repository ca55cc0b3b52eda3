package com.fenvedex.jdo;

import javax.jdo.listener.InstanceLifecycleListener;

/**
 * The lifecycle listeners of a factory or a manager, with their class filters; a manager's
 * listeners are fired together with those of its factory.
 */
public final class JdoListenerManager {

	final JdoListenerManager parent;

	public JdoListenerManager(JdoListenerManager parent) {
		this.parent = parent;
	}

	public void addListener(InstanceLifecycleListener listener, Class[] classes) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void removeListener(InstanceLifecycleListener listener) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePreAttach(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePostAttach(Object o, Object detached) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePreClear(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePostClear(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePreDelete(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePostDelete(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePostCreate(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePreDetach(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePostDetach(Object o, Object detached) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePreDirty(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePostDirty(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePostLoad(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePreStore(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}

	public void firePostStore(Object o) {
		throw new UnsupportedOperationException("unfilled");
	}
}
