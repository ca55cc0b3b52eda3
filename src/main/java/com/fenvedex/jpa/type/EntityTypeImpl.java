package com.fenvedex.jpa.type;

import com.fenvedex.cache.EntityType;

/**
 * An entity type of the metamodel.
 */
public final class EntityTypeImpl<X> extends IdentifiableTypeImpl<X> implements javax.persistence.metamodel.EntityType<X> {

	/** The entity name (@Entity name, or the simple class name). */
	final String name;

	public EntityTypeImpl(EntityType type, ManagedTypeImpl parent) {
		super(type, parent);
		// getName returns this, and RootImpl writes it as the entity name in FROM.
		name = type.getTableName();
	}

	@Override
	public PersistenceType getPersistenceType() {
		return PersistenceType.ENTITY;
	}

	@Override
	public BindableType getBindableType() {
		return BindableType.ENTITY_TYPE;
	}

	@Override
	public Class<X> getBindableJavaType() {
		// An entity binds its own class, so a root over it has this Java type.
		return javaType;
	}

	@Override
	public String getName() {
		return name;
	}
}
