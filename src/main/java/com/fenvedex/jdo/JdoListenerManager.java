/*
 * Keeps lifecycle listeners with optional class filters and dispatches JDO instance events to
 * them. A manager built with a parent hands every event to the parent first, so the parent's
 * listeners run before its own. Each fire call copies the list under the lock and then calls the
 * listeners outside it, so a callback can add or remove listeners. The event type picks the
 * listener interface and the step picks its pre or post method; listeners of other interfaces are
 * skipped.
 */
package com.fenvedex.jdo;

import java.util.ArrayList;

import javax.jdo.listener.AttachLifecycleListener;
import javax.jdo.listener.ClearLifecycleListener;
import javax.jdo.listener.CreateLifecycleListener;
import javax.jdo.listener.DeleteLifecycleListener;
import javax.jdo.listener.DetachLifecycleListener;
import javax.jdo.listener.DirtyLifecycleListener;
import javax.jdo.listener.InstanceLifecycleEvent;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.jdo.listener.LoadLifecycleListener;
import javax.jdo.listener.StoreLifecycleListener;

/**
 * The lifecycle listeners of a factory or a manager, with their class filters; a manager's
 * listeners are fired together with those of its factory.
 */
public final class JdoListenerManager {

	/**
	 * Null for the top of the chain; otherwise the list whose listeners fire before these.
	 */
	final JdoListenerManager parent;
	/** Pairs of a listener and its class filter (null for every class). */
	final ArrayList<Object[]> listeners = new ArrayList<>(4);

	public JdoListenerManager(JdoListenerManager parent) {
		this.parent = parent;
	}

	public synchronized void addListener(InstanceLifecycleListener listener, Class[] classes) {
		// An empty filter array becomes null, so registering with no classes matches every
		// instance, just like passing null. Adding the same listener twice keeps two entries, and
		// it is then called twice per event.
		listeners.add(new Object[] { listener, classes != null && classes.length == 0 ? null : classes });
	}

	public synchronized void removeListener(InstanceLifecycleListener listener) {
		// Compares by identity and drops every entry of the listener, including duplicates added
		// with different filters.
		listeners.removeIf(e -> e[0] == listener);
	}

	/**
	 * Fires an event of a type to the listeners of the source's class, the factory's first; the
	 * step tells which method: 0 the pre method, 1 the post method.
	 */
	void fire(int eventType, int step, Object source, Object target) {
		if (parent != null) {
			// The recursion reaches the top of the parent chain first, so the parent's listeners
			// see the event before this list's.
			parent.fire(eventType, step, source, target);
		}
		Object[][] all;
		synchronized (this) {
			// A snapshot is taken under the lock and the callbacks then run without holding it;
			// changes made during the loop take effect from the next fire.
			all = listeners.toArray(new Object[listeners.size()][]);
		}
		InstanceLifecycleEvent event = null;
		for (Object[] e : all) {
			if (!accepts((Class[]) e[1], source)) {
				continue;
			}
			// Created only once some listener accepts the source, then shared by the rest of this
			// list; when the target is null the two-argument constructor is used.
			if (event == null) {
				event = target != null ? new InstanceLifecycleEvent(source, eventType, target)
						: new InstanceLifecycleEvent(source, eventType);
			}
			Object l = e[0];
			switch (eventType) {
			// Creation and loading have only post methods, so these listeners get postCreate or
			// postLoad whatever the step.
			case InstanceLifecycleEvent.CREATE:
				if (l instanceof CreateLifecycleListener) {
					((CreateLifecycleListener) l).postCreate(event);
				}
				break;
			case InstanceLifecycleEvent.LOAD:
				if (l instanceof LoadLifecycleListener) {
					((LoadLifecycleListener) l).postLoad(event);
				}
				break;
			case InstanceLifecycleEvent.STORE:
				if (l instanceof StoreLifecycleListener) {
					if (step == 0) {
						((StoreLifecycleListener) l).preStore(event);
					} else {
						((StoreLifecycleListener) l).postStore(event);
					}
				}
				break;
			case InstanceLifecycleEvent.CLEAR:
				if (l instanceof ClearLifecycleListener) {
					if (step == 0) {
						((ClearLifecycleListener) l).preClear(event);
					} else {
						((ClearLifecycleListener) l).postClear(event);
					}
				}
				break;
			case InstanceLifecycleEvent.DELETE:
				if (l instanceof DeleteLifecycleListener) {
					if (step == 0) {
						((DeleteLifecycleListener) l).preDelete(event);
					} else {
						((DeleteLifecycleListener) l).postDelete(event);
					}
				}
				break;
			case InstanceLifecycleEvent.DIRTY:
				if (l instanceof DirtyLifecycleListener) {
					if (step == 0) {
						((DirtyLifecycleListener) l).preDirty(event);
					} else {
						((DirtyLifecycleListener) l).postDirty(event);
					}
				}
				break;
			case InstanceLifecycleEvent.DETACH:
				if (l instanceof DetachLifecycleListener) {
					if (step == 0) {
						((DetachLifecycleListener) l).preDetach(event);
					} else {
						((DetachLifecycleListener) l).postDetach(event);
					}
				}
				break;
			// Every remaining event type goes to attach listeners; the fire methods below reach
			// this branch only with ATTACH.
			default:
				if (l instanceof AttachLifecycleListener) {
					if (step == 0) {
						((AttachLifecycleListener) l).preAttach(event);
					} else {
						((AttachLifecycleListener) l).postAttach(event);
					}
				}
			}
		}
	}

	/**
	 * A filter matches instances of its classes and of their subclasses, since isInstance is used;
	 * for example a filter holding Object accepts any non-null source.
	 */
	static boolean accepts(Class[] classes, Object source) {
		if (classes == null) {
			return true;
		}
		for (Class c : classes) {
			if (c.isInstance(source)) {
				return true;
			}
		}
		return false;
	}

	/** The source is the detached instance being attached. */
	public void firePreAttach(Object o) {
		fire(InstanceLifecycleEvent.ATTACH, 0, o, null);
	}

	/** The source is the attached (persistent) instance, the target the detached one. */
	public void firePostAttach(Object o, Object detached) {
		fire(InstanceLifecycleEvent.ATTACH, 1, o, detached);
	}

	public void firePreClear(Object o) {
		fire(InstanceLifecycleEvent.CLEAR, 0, o, null);
	}

	public void firePostClear(Object o) {
		fire(InstanceLifecycleEvent.CLEAR, 1, o, null);
	}

	public void firePreDelete(Object o) {
		fire(InstanceLifecycleEvent.DELETE, 0, o, null);
	}

	public void firePostDelete(Object o) {
		fire(InstanceLifecycleEvent.DELETE, 1, o, null);
	}

	public void firePostCreate(Object o) {
		fire(InstanceLifecycleEvent.CREATE, 1, o, null);
	}

	public void firePreDetach(Object o) {
		fire(InstanceLifecycleEvent.DETACH, 0, o, null);
	}

	/** The source is the detached copy, the target the persistent instance. */
	public void firePostDetach(Object o, Object detached) {
		fire(InstanceLifecycleEvent.DETACH, 1, o, detached);
	}

	public void firePreDirty(Object o) {
		fire(InstanceLifecycleEvent.DIRTY, 0, o, null);
	}

	public void firePostDirty(Object o) {
		fire(InstanceLifecycleEvent.DIRTY, 1, o, null);
	}

	public void firePostLoad(Object o) {
		fire(InstanceLifecycleEvent.LOAD, 1, o, null);
	}

	public void firePreStore(Object o) {
		fire(InstanceLifecycleEvent.STORE, 0, o, null);
	}

	public void firePostStore(Object o) {
		fire(InstanceLifecycleEvent.STORE, 1, o, null);
	}
}
