package com.fenvedex.cache;

import java.util.Set;

import javax.jdo.FetchGroup;

/**
 * A named JDO fetch group of a class: the members loaded together.
 */
public final class FetchGroupRef implements FetchGroup {

	final Class type;
	final String name;

	FetchGroupRef(Class type, String name) {
		this.type = type;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class getType() {
		return type;
	}

	@Override
	public boolean getPostLoad() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup setPostLoad(boolean postLoad) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup addMember(String member) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup addMembers(String... members) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup removeMember(String member) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup removeMembers(String... members) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup addCategory(String category) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup removeCategory(String category) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup setRecursionDepth(String member, int depth) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public int getRecursionDepth(String member) {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public Set getMembers() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public FetchGroup setUnmodifiable() {
		throw new UnsupportedOperationException("unfilled");
	}

	@Override
	public boolean isUnmodifiable() {
		throw new UnsupportedOperationException("unfilled");
	}
}
