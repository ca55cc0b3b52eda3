package com.fenvedex.cache;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.persistence.EntityListeners;
import javax.persistence.ExcludeSuperclassListeners;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

/**
 * The per-type accessor that runs the lifecycle callbacks of a type's instances: the methods of
 * the @EntityListeners classes of its hierarchy, then its own callback methods, super classes first.
 */
public class Accessor {

	/**
	 * Slot 0 is empty so that event numbers start at 1, as execute takes them; loops over events
	 * skip it.
	 */
	static final Class[] EVENTS = { null, PrePersist.class, PostPersist.class, PreRemove.class, PostRemove.class,
			PreUpdate.class, PostUpdate.class, PostLoad.class };

	/**
	 * The accessor of types that have no callbacks.
	 */
	public static final Accessor NONE = new Accessor();

	/** Per event: the callback methods and their listener objects (null for the entity itself). */
	final ArrayListSet<Method>[] methods = new ArrayListSet[EVENTS.length];
	/**
	 * Parallel to methods: the listener at an index belongs to the method at that index.
	 */
	final ArrayListSet<Object>[] listeners = new ArrayListSet[EVENTS.length];

	Accessor() {
		for (int i = 0; i < EVENTS.length; i++) {
			methods[i] = new ArrayListSet<>(1);
			listeners[i] = new ArrayListSet<>(1);
		}
	}

	public static Accessor create(EntityType type) {
		Accessor a = new Accessor();
		if (type.getSysType() != null) {
			a.collect(type.getSysType());
		}
		return a;
	}

	/**
	 * Collects the listener classes of the hierarchy, super classes first from the last one that
	 * excludes the listeners of its super classes, then the callback methods of the hierarchy from
	 * the most general class down, leaving out a method that a subclass overrides (JPA 3.5.5).
	 */
	void collect(Class type) {
		java.util.ArrayList<Class> chain = new java.util.ArrayList<>();
		// The chain runs from the most general class down, without Object: for C extends B extends
		// A it is [A, B, C].
		for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		int from = 0;
		for (int i = 0; i < chain.size(); i++) {
			// The lowest annotated class wins; with none, from stays 0 and every level's listeners
			// count.
			from = chain.get(i).isAnnotationPresent(ExcludeSuperclassListeners.class) ? i : from;
		}
		for (Class c : chain.subList(from, chain.size())) {
			EntityListeners el = (EntityListeners) c.getAnnotation(EntityListeners.class);
			if (el != null) {
				for (Class lc : el.value()) {
					// Each listener class gets its own instance per accessor, even when two levels
					// name the same class.
					Object listener = TypeUtil.instantiateClass(lc);
					for (Method m : lc.getDeclaredMethods()) {
						add(m, listener);
					}
				}
			}
		}
		// Listener methods are added before the entity's own, so they run first. The entity's own
		// callbacks come from the whole chain whatever ExcludeSuperclassListeners says.
		for (Class c : chain) {
			for (Method m : c.getDeclaredMethods()) {
				if (!overridden(m, type)) {
					add(m, null);
				}
			}
		}
	}

	/** Tells whether a class below the declaring class of a method, up to type, overrides it. */
	static boolean overridden(Method m, Class type) {
		// A private method is never overridden, so the loop does not run for it. The walk stops at
		// the declaring class, so its own declaration does not count.
		for (Class c = type; c != m.getDeclaringClass() && !Modifier.isPrivate(m.getModifiers()); c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod(m.getName(), m.getParameterTypes());
				return true;
			} catch (NoSuchMethodException e) {
				// not declared here
			}
		}
		return false;
	}

	void add(Method m, Object listener) {
		for (int e = 1; e < EVENTS.length; e++) {
			if (m.isAnnotationPresent((Class<? extends Annotation>) EVENTS[e])) {
				// Needed to invoke callbacks that are not public.
				m.setAccessible(true);
				// A method annotated for several events is added to each of them.
				methods[e].add(m);
				listeners[e].add(listener);
			}
		}
	}

	/**
	 * Runs the callbacks of an event: 1 prePersist, 2 postPersist, 3 preRemove, 4 postRemove,
	 * 5 preUpdate, 6 postUpdate, 7 postLoad.
	 */
	public void execute(int event, Object entity) {
		for (int i = 0; i < methods[event].size(); i++) {
			Object listener = listeners[event].get(i);
			try {
				if (listener == null) {
					// Entity callbacks take no argument; listener callbacks take the entity.
					methods[event].get(i).invoke(entity);
				} else {
					methods[event].get(i).invoke(listener, entity);
				}
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				// Runtime exceptions from a callback propagate unchanged; checked ones are
				// wrapped.
				throw t instanceof RuntimeException ? (RuntimeException) t : Messages.CALLBACK_FAILED.create(t, methods[event].get(i));
			} catch (IllegalAccessException e) {
				throw Messages.CALLBACK_FAILED.create(e, methods[event].get(i));
			}
		}
	}
}
