/*
 * Implements a JDO fetch group for one class and name: an ordered set of member names plus
 * recursion depths per member. The set is filled from category rules over the class's persistent
 * fields, from the fetch group annotations of the class hierarchy, or by copying another group.
 * Every mutator goes through modify, which rejects changes once the group is unmodifiable and
 * stamps the group with the owning set's new change time. Cached plan results made earlier can
 * then see that they are stale. Equality and hashing use only the class and the name.
 */
package com.fenvedex.cache;

import com.fenvedex.spi.OType;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jdo.FetchGroup;
import javax.jdo.JDOUserException;

/**
 * A named JDO fetch group of a class: the members loaded together.
 */
public final class FetchGroupRef implements FetchGroup {

	final Class type;
	final String name;
	final FetchGroupSet set;
	final LinkedHashSet<String> members = new LinkedHashSet<>();
	/**
	 * Depths of 1 are not stored, because getRecursionDepth reports 1 for a member that has no
	 * entry here.
	 */
	final HashMap<String, Integer> depths = new HashMap<>();
	boolean postLoad;
	boolean unmodifiable;
	long changeTime;

	FetchGroupRef(Class type, String name, FetchGroupSet set) {
		this.type = type;
		this.name = name;
		this.set = set;
		// Only the group named DEFAULT starts with post-load switched on.
		this.postLoad = DEFAULT.equals(name);
	}

	static boolean isCategory(String name) {
		return DEFAULT.equals(name) || ALL.equals(name) || BASIC.equals(name) || RELATIONSHIP.equals(name)
				|| MULTIVALUED.equals(name);
	}

	/**
	 * Merges rather than replaces: members and depths are added, and post-load ends up set if
	 * either group has it.
	 */
	void copy(FetchGroupRef other) {
		members.addAll(other.members);
		depths.putAll(other.depths);
		postLoad |= other.postLoad;
	}

	/**
	 * Returns the persistent fields of the group's class.
	 */
	FieldMapping[] fields() {
		// Throws when the class is not an entity with a field set. The calls from addMember,
		// removeCategory and expand therefore fail the same way on such classes.
		OType t = set.store.getType(type);
		if (!(t instanceof EntityType) || ((EntityType) t).getFieldSet() == null) {
			throw Messages.NOT_ENTITY.create(type.getName());
		}
		return ((EntityType) t).getFieldSet().getUpdateLogic().getMappings();
	}

	/**
	 * Tells whether a field is of a category: "all", "multivalued" (collections, maps, arrays),
	 * "relationship" (references to entities, also in containers) or "basic" (the others);
	 * "default" is "basic" unless the field's @Persistent(defaultFetchGroup) says otherwise.
	 */
	static boolean inCategory(FieldMapping m, String category) {
		// Besides isMulti, type category 6 also counts as multi-valued; besides references, value
		// category 1 counts as a relationship. A collection of entities is both, so it falls
		// outside basic.
		boolean multi = m.getType().isMulti() || m.getType().getCategory() == 6;
		boolean relation = m.getValueType().isReference() || m.getValueType().getCategory() == 1;
		switch (category) {
		case DEFAULT:
			// The member's flags decide only when one of them is set; otherwise default falls back
			// to the basic rule.
			if (m.member != null && m.member.is(MemberDef.IN_DEFAULT_GROUP | MemberDef.NOT_IN_DEFAULT_GROUP)) {
				return m.member.is(MemberDef.IN_DEFAULT_GROUP);
			}
			return !multi && !relation;
		case ALL:
			return true;
		case MULTIVALUED:
			return multi;
		case RELATIONSHIP:
			return relation;
		// Any other name, BASIC included, gets the basic rule.
		default:
			return !multi && !relation;
		}
	}

	void expand(String category) {
		for (FieldMapping m : fields()) {
			if (inCategory(m, category)) {
				members.add(m.getName());
			}
		}
	}

	/**
	 * Adds the members that the class (or a superclass) declares for the group by its JDO fetch
	 * group annotations; false when none declares the group.
	 */
	boolean expandDeclared() {
		// Walks up from the class itself and stops at the first class with a matching group, so a
		// subclass declaration hides a superclass one.
		for (Class c = type; c != null; c = c.getSuperclass()) {
			javax.jdo.annotations.FetchGroups all = (javax.jdo.annotations.FetchGroups) c.getAnnotation(javax.jdo.annotations.FetchGroups.class);
			javax.jdo.annotations.FetchGroup one = (javax.jdo.annotations.FetchGroup) c.getAnnotation(javax.jdo.annotations.FetchGroup.class);
			// FetchGroups takes precedence over a single FetchGroup on the same class. When
			// neither is present, the array holds one null, which the null check skips.
			for (javax.jdo.annotations.FetchGroup g : all != null ? all.value() : new javax.jdo.annotations.FetchGroup[] { one }) {
				if (g != null && g.name().equals(name)) {
					for (javax.jdo.annotations.Persistent p : g.members()) {
						members.add(p.name());
						// A depth of 1 is the default, so only other depths are stored.
						if (p.recursionDepth() != 1) {
							depths.put(p.name(), p.recursionDepth());
						}
					}
					postLoad |= "true".equalsIgnoreCase(g.postLoad());
					return true;
				}
			}
		}
		return false;
	}

	void modify() {
		if (unmodifiable) {
			throw new JDOUserException("Fetch group " + name + " of " + type.getName() + " is unmodifiable");
		}
		set.changed();
		// FetchPlanResult.isValid compares this time with its own creation time.
		changeTime = set.changeTime;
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
		return postLoad;
	}

	@Override
	public FetchGroup setPostLoad(boolean postLoad) {
		modify();
		this.postLoad = postLoad;
		return this;
	}

	@Override
	public FetchGroup addMember(String member) {
		modify();
		// Only names of persistent fields are accepted. Because modify runs first, an unknown name
		// still moves the change time before the exception is thrown.
		for (FieldMapping m : fields()) {
			if (m.getName().equals(member)) {
				members.add(member);
				return this;
			}
		}
		throw new JDOUserException("Field " + member + " is not found in " + type.getName());
	}

	@Override
	public FetchGroup addMembers(String... names) {
		for (String m : names) {
			addMember(m);
		}
		return this;
	}

	@Override
	public FetchGroup removeMember(String member) {
		modify();
		members.remove(member);
		return this;
	}

	@Override
	public FetchGroup removeMembers(String... names) {
		for (String m : names) {
			removeMember(m);
		}
		return this;
	}

	@Override
	public FetchGroup addCategory(String category) {
		modify();
		expand(category);
		return this;
	}

	@Override
	public FetchGroup removeCategory(String category) {
		modify();
		for (FieldMapping m : fields()) {
			if (inCategory(m, category)) {
				members.remove(m.getName());
			}
		}
		return this;
	}

	@Override
	public FetchGroup setRecursionDepth(String member, int depth) {
		// addMember checks modifiability and the field name first, so a depth is stored only for a
		// known field.
		addMember(member);
		depths.put(member, depth);
		return this;
	}

	@Override
	public int getRecursionDepth(String member) {
		Integer d = depths.get(member);
		// For example, a member added without a depth gives 1, and a name not in the group gives
		// 0.
		return d != null ? d : members.contains(member) ? 1 : 0;
	}

	@Override
	public Set getMembers() {
		// Returns a copy, so changes to the group only go through the mutators.
		return new LinkedHashSet<>(members);
	}

	@Override
	public FetchGroup setUnmodifiable() {
		// Sets the flag directly rather than through modify, so repeated calls do not throw and
		// move no change time.
		unmodifiable = true;
		return this;
	}

	@Override
	public boolean isUnmodifiable() {
		return unmodifiable;
	}

	@Override
	public boolean equals(Object o) {
		// Members are left out, so two groups with the same class and name but different members
		// are equal.
		return o instanceof FetchGroupRef && ((FetchGroupRef) o).type == type && ((FetchGroupRef) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return "FetchGroup " + name + " of " + type.getName() + " " + members;
	}
}
