/*
 * Tracks an embedded object. It answers with its own instance, type and type id, but passes key,
 * entity-ref and query-runner requests to the owner's tracker. As a result, the embedded object
 * reports its owner's identity.
 */
package com.fenvedex.cache;

import com.fenvedex.spi.Tracker;

/**
 * The tracker of an embedded object, which reports its changes to its owner.
 */
public final class EmbeddedTracker extends ObjectTracker {

	private static final long serialVersionUID = 1L;

	final Object instance;
	final EntityType type;
	final Tracker owner;
	final FieldMapping member;
	final boolean dependent;

	public EmbeddedTracker(Object instance, EntityType type, Tracker owner, FieldMapping member, boolean dependent) {
		this.instance = instance;
		this.type = type;
		this.owner = owner;
		this.member = member;
		this.dependent = dependent;
	}

	public EntityType getOwnerType() {
		// The cast throws ClassCastException when the owner's tracker reports a type that is not
		// an EntityType.
		return (EntityType) owner.getType();
	}

	@Override
	public EntityType getType() {
		return type;
	}

	@Override
	public int getTypeId() {
		// The id comes from the embedded type, while the primary key comes from the owner.
		return type.getId();
	}

	@Override
	public Object getObject() {
		return instance;
	}

	@Override
	public Value getPrimaryKey() {
		return owner.getPrimaryKey();
	}

	@Override
	public Object newEntityRef() {
		return owner.newEntityRef();
	}

	@Override
	public Object getQueryRunner() {
		return owner.getQueryRunner();
	}
}
