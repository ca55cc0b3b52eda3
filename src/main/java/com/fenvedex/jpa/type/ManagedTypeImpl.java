/*
 * Holds the attributes of an entity, mapped superclass or embeddable type and answers the JPA
 * ManagedType lookups over them. init builds one attribute per field mapping of the cache
 * EntityType and skips any name the parent chain already resolves. That skip only works if the
 * parent's init ran first, since findAttribute reads the parent's declared map. Lookups read
 * either declared alone or the whole parent chain through findAttribute. check enforces the
 * attribute kind and element type and throws IllegalArgumentException when they do not match.
 * collect builds the attribute sets, putting the parent's attributes first.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.cache.EntityType;
import com.fenvedex.cache.FieldMapping;
import com.fenvedex.cache.MapType;
import com.fenvedex.jpa.MetamodelImpl;
import com.fenvedex.jpa.attr.CollectionAttributeImpl;
import com.fenvedex.jpa.attr.ListAttributeImpl;
import com.fenvedex.jpa.attr.MapAttributeImpl;
import com.fenvedex.jpa.attr.SetAttributeImpl;
import com.fenvedex.jpa.attr.SingularAttributeImpl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

/**
 * An entity, mapped superclass or embeddable type of the metamodel, with its attributes.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class ManagedTypeImpl<X> extends TypeImpl<X> implements ManagedType<X> {

	// The supertype, null at the top of the chain; set by init and by the IdentifiableTypeImpl
	// constructor.
	ManagedTypeImpl parent;
	// Keyed by attribute name, in mapping order.
	final Map<String, Attribute> declared = new LinkedHashMap<>();

	ManagedTypeImpl(EntityType type) {
		super(type.getSysType());
	}

	/**
	 * Builds the attributes that the type declares, through the metamodel, below the parent.
	 */
	public void init(EntityType type, ManagedTypeImpl parent, MetamodelImpl mm) {
		this.parent = parent;
		for (FieldMapping fm : type.getFieldSet().getUpdateLogic().getMappings()) {
			String name = fm.getName();
			// An inherited name keeps the parent's attribute and is not declared again here.
			if (parent != null && parent.findAttribute(name) != null) {
				continue;
			}
			// Prefers the Java class of the declared member and falls back to the system class of
			// the mapped type.
			Class c = fm.getMemberDef() != null && fm.getMemberDef().getTypeRef().getJavaClass() != null
					? fm.getMemberDef().getTypeRef().getJavaClass() : fm.getType().getSysType();
			Attribute a;
			// A map type is tested first, then the Java class. A field declared as ArrayList
			// becomes a ListAttributeImpl, a HashSet a SetAttributeImpl, a plain Collection a
			// CollectionAttributeImpl, and anything else a singular attribute.
			if (fm.getType() instanceof MapType) {
				a = new MapAttributeImpl(this, fm, mm.resolveType(fm.getElementType()),
						mm.resolveType(((MapType) fm.getType()).getKeyType()), mm);
			} else if (c != null && Collection.class.isAssignableFrom(c)) {
				Type e = mm.resolveType(fm.getElementType());
				a = List.class.isAssignableFrom(c) ? new ListAttributeImpl(this, fm, e, mm)
						: Set.class.isAssignableFrom(c) ? new SetAttributeImpl(this, fm, e, mm)
						: new CollectionAttributeImpl(this, fm, e, mm);
			} else {
				a = new SingularAttributeImpl(this, fm, mm.resolveType(fm.getType()), mm);
			}
			// A repeated name replaces the earlier attribute but keeps its original position in
			// the map.
			declared.put(name, a);
		}
	}

	Attribute findAttribute(String name) {
		Attribute a = declared.get(name);
		// Declarations lower in the chain hide the parent's; the result is null when no type in
		// the chain has the name.
		return a != null || parent == null ? a : parent.findAttribute(name);
	}

	<A> A check(Attribute a, String name, Class<A> kind, Class type) {
		// A null attribute fails isInstance, so an unknown name gets the same error as a wrong
		// kind. A non-null type must be assignable from the boxed attribute class.
		if (!kind.isInstance(a) || (type != null && !boxed(type).isAssignableFrom(javaTypeOf(a)))) {
			throw new IllegalArgumentException("No " + kind.getSimpleName() + " named " + name + " in " + javaType.getName());
		}
		return (A) a;
	}

	static Class javaTypeOf(Attribute a) {
		// Plural attributes compare by element class, so a List<String> attribute matches
		// String.class.
		return boxed(a instanceof PluralAttribute ? ((PluralAttribute) a).getElementType().getJavaType() : a.getJavaType());
	}

	/** Returns the wrapper class of a primitive class, or the class itself. */
	static Class boxed(Class c) {
		// Example: Array.newInstance(int.class, 1) holds 0, which Array.get returns as an Integer,
		// so int.class maps to Integer.class.
		return c.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(c, 1), 0).getClass() : c;
	}

	<A> Set<A> collect(boolean all, Class<A> kind) {
		Set<A> set = new LinkedHashSet<>();
		if (all && parent != null) {
			// The parent's set comes first, so inherited attributes iterate before declared ones.
			set.addAll(parent.collect(true, kind));
		}
		for (Attribute a : declared.values()) {
			if (kind.isInstance(a)) {
				set.add((A) a);
			}
		}
		return set;
	}

	@Override
	public Set<Attribute<? super X, ?>> getAttributes() {
		return (Set) collect(true, Attribute.class);
	}

	@Override
	public Set<Attribute<X, ?>> getDeclaredAttributes() {
		return (Set) collect(false, Attribute.class);
	}

	@Override
	public Set<SingularAttribute<? super X, ?>> getSingularAttributes() {
		return (Set) collect(true, SingularAttribute.class);
	}

	@Override
	public Set<SingularAttribute<X, ?>> getDeclaredSingularAttributes() {
		return (Set) collect(false, SingularAttribute.class);
	}

	@Override
	public Set<PluralAttribute<? super X, ?, ?>> getPluralAttributes() {
		return (Set) collect(true, PluralAttribute.class);
	}

	@Override
	public Set<PluralAttribute<X, ?, ?>> getDeclaredPluralAttributes() {
		return (Set) collect(false, PluralAttribute.class);
	}

	@Override
	public Attribute<? super X, ?> getAttribute(String name) {
		return check(findAttribute(name), name, Attribute.class, null);
	}

	@Override
	public Attribute<X, ?> getDeclaredAttribute(String name) {
		return check(declared.get(name), name, Attribute.class, null);
	}

	@Override
	public <Y> SingularAttribute<? super X, Y> getSingularAttribute(String name, Class<Y> type) {
		return check(findAttribute(name), name, SingularAttribute.class, type);
	}

	@Override
	public <Y> SingularAttribute<X, Y> getDeclaredSingularAttribute(String name, Class<Y> type) {
		return check(declared.get(name), name, SingularAttribute.class, type);
	}

	@Override
	public SingularAttribute<? super X, ?> getSingularAttribute(String name) {
		// A null type skips the type test in check.
		return getSingularAttribute(name, null);
	}

	@Override
	public SingularAttribute<X, ?> getDeclaredSingularAttribute(String name) {
		return getDeclaredSingularAttribute(name, null);
	}

	@Override
	public <E> CollectionAttribute<? super X, E> getCollection(String name, Class<E> type) {
		return check(findAttribute(name), name, CollectionAttribute.class, type);
	}

	@Override
	public <E> CollectionAttribute<X, E> getDeclaredCollection(String name, Class<E> type) {
		return check(declared.get(name), name, CollectionAttribute.class, type);
	}

	@Override
	public CollectionAttribute<? super X, ?> getCollection(String name) {
		return getCollection(name, null);
	}

	@Override
	public CollectionAttribute<X, ?> getDeclaredCollection(String name) {
		return getDeclaredCollection(name, null);
	}

	@Override
	public <E> SetAttribute<? super X, E> getSet(String name, Class<E> type) {
		return check(findAttribute(name), name, SetAttribute.class, type);
	}

	@Override
	public <E> SetAttribute<X, E> getDeclaredSet(String name, Class<E> type) {
		return check(declared.get(name), name, SetAttribute.class, type);
	}

	@Override
	public SetAttribute<? super X, ?> getSet(String name) {
		return getSet(name, null);
	}

	@Override
	public SetAttribute<X, ?> getDeclaredSet(String name) {
		return getDeclaredSet(name, null);
	}

	@Override
	public <E> ListAttribute<? super X, E> getList(String name, Class<E> type) {
		return check(findAttribute(name), name, ListAttribute.class, type);
	}

	@Override
	public <E> ListAttribute<X, E> getDeclaredList(String name, Class<E> type) {
		return check(declared.get(name), name, ListAttribute.class, type);
	}

	@Override
	public ListAttribute<? super X, ?> getList(String name) {
		return getList(name, null);
	}

	@Override
	public ListAttribute<X, ?> getDeclaredList(String name) {
		return getDeclaredList(name, null);
	}

	@Override
	public <K, V> MapAttribute<? super X, K, V> getMap(String name, Class<K> keyType, Class<V> valueType) {
		MapAttribute a = check(findAttribute(name), name, MapAttribute.class, valueType);
		// The second check tests only the key. A null or assignable key passes null, meaning no
		// test; a mismatch passes Void.class, which makes check throw unless the value element
		// class is itself Void.
		return check(a, name, MapAttribute.class, keyType == null || keyType.isAssignableFrom(a.getKeyJavaType()) ? null : Void.class);
	}

	@Override
	public <K, V> MapAttribute<X, K, V> getDeclaredMap(String name, Class<K> keyType, Class<V> valueType) {
		MapAttribute a = check(declared.get(name), name, MapAttribute.class, valueType);
		return check(a, name, MapAttribute.class, keyType == null || keyType.isAssignableFrom(a.getKeyJavaType()) ? null : Void.class);
	}

	@Override
	public MapAttribute<? super X, ?, ?> getMap(String name) {
		return getMap(name, null, null);
	}

	@Override
	public MapAttribute<X, ?, ?> getDeclaredMap(String name) {
		return getDeclaredMap(name, null, null);
	}
}
