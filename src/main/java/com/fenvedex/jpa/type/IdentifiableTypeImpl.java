/*
 * Adds id and version lookup to managed types for entities and mapped superclasses. Every query
 * filters getSingularAttributes, inherited ones included, by isId or isVersion through attributes,
 * and single returns the first match in that order. The parent given to the constructor answers
 * getSupertype.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.cache.EntityType;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

/**
 * An entity or mapped superclass type: a managed type with id and version attributes.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class IdentifiableTypeImpl<X> extends ManagedTypeImpl<X> implements IdentifiableType<X> {

	// Kept so that getIdType can read the @IdClass from its field set.
	final EntityType entityType;

	IdentifiableTypeImpl(EntityType type, ManagedTypeImpl parent) {
		super(type);
		this.parent = parent;
		entityType = type;
	}

	Set<SingularAttribute> attributes(boolean version) {
		Set<SingularAttribute> set = new LinkedHashSet<>();
		for (Object a : getSingularAttributes()) {
			SingularAttribute s = (SingularAttribute) a;
			// The flag chooses the test: version attributes when true, id attributes otherwise.
			if (version ? s.isVersion() : s.isId()) {
				set.add(s);
			}
		}
		return set;
	}

	SingularAttribute single(boolean version, Class type, boolean declared) {
		for (SingularAttribute s : attributes(version)) {
			// declared requires this type to declare the attribute itself. The type test is boxed,
			// so getId(int.class) matches an Integer id; a null type accepts the first match.
			if ((!declared || s.getDeclaringType() == this) && (type == null || boxed(type).isAssignableFrom(javaTypeOf(s)))) {
				return s;
			}
		}
		// Thrown both when no such attribute exists and when none matches the requested type.
		throw new IllegalArgumentException("No " + (version ? "version" : "id") + " attribute in " + javaType.getName());
	}

	@Override
	public <Y> SingularAttribute<? super X, Y> getId(Class<Y> type) {
		return single(false, type, false);
	}

	@Override
	public <Y> SingularAttribute<X, Y> getDeclaredId(Class<Y> type) {
		return single(false, type, true);
	}

	@Override
	public <Y> SingularAttribute<? super X, Y> getVersion(Class<Y> type) {
		return single(true, type, false);
	}

	@Override
	public <Y> SingularAttribute<X, Y> getDeclaredVersion(Class<Y> type) {
		return single(true, type, true);
	}

	@Override
	public IdentifiableType<? super X> getSupertype() {
		return parent instanceof IdentifiableType ? (IdentifiableType) parent : null;
	}

	@Override
	public boolean hasSingleIdAttribute() {
		// Two @Id attributes give false, and so does a type with no id at all.
		return attributes(false).size() == 1;
	}

	@Override
	public boolean hasVersionAttribute() {
		return !attributes(true).isEmpty();
	}

	@Override
	public Set<SingularAttribute<? super X, ?>> getIdClassAttributes() {
		if (hasSingleIdAttribute()) {
			throw new IllegalArgumentException(javaType.getName() + " has a single id attribute");
		}
		return (Set) attributes(false);
	}

	@Override
	public Type<?> getIdType() {
		Set<SingularAttribute> ids = attributes(false);
		Class idClass = entityType.getFieldSet() != null ? entityType.getFieldSet().getIdClass() : null; // an @IdClass
		// One id attribute gives its type; several ids with an @IdClass give a BasicTypeImpl of
		// that class; otherwise the result is null.
		return ids.size() == 1 ? ids.iterator().next().getType() : idClass != null ? new BasicTypeImpl(idClass) : null;
	}
}
