/*
 * Implements a JDO FetchPlan for one session: it holds the active fetch-group names, fetch size,
 * maximum fetch depth and detachment settings, and resolves the group names into a FetchPlanResult
 * per entity type. Resolved results are cached by type id; the group setters, setFetchSize and
 * setMaxFetchDepth clear the cache, and planFor also drops it when any FetchGroupSet in the parent
 * chain changed after lastChangeTime. Group, size and depth changes run under the session's lock,
 * and each method with a try block passes any RuntimeException to session.onObjectDBError and
 * throws what it returns.
 */
package com.fenvedex.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.FetchPlan;

public final class FetchPlanImpl implements FetchPlan {
    final DatabaseContext session; // lock and error handler for all operations
    Object owner; // the object this plan was created for, if any
	ObjectArrayList groups; // the names of the fetch groups included in the fetch plan
    int fetchSize = 100; // how many objects to fetch when reading an object collection
    int maxFetchDepth = 1; // maximum depth of references to fetch
    int detachmentOptions = FetchPlan.DETACH_LOAD_FIELDS;
    Class[] detachmentRootClasses; // additional root classes to be detached
    ObjectArrayList detachmentRoots; // additional root objects to be detached
    /**
     * Maps an entity type id to its resolved FetchPlanResult; entries stay until the next
     * invalidation or until they report themselves invalid.
     */
    final ObjectHashTable planCache = new ObjectHashTable(11, 0.5f);
    long lastChangeTime; // latest change time of the group sets when the cache was last cleared
    final FetchGroupSet groupSet;

    public FetchPlanImpl(DatabaseContext session, FetchGroupSet groupSet) {
        this.session = session;
        this.groupSet = groupSet;
        // Going through setGroup also sets lastChangeTime to the newest change time in the
        // group-set chain, so the first planFor does not clear the empty cache again.
        setGroup("default");
    }

    /**
     * The new plan takes only this plan's group names; fetch size, depth and detachment settings
     * start at their defaults, and it uses the given session and group set rather than this
     * plan's.
     */
    public FetchPlanImpl forOwner(Object owner, DatabaseContext session, FetchGroupSet groupSet) {
        FetchPlanImpl plan = new FetchPlanImpl(session, groupSet);
        plan.owner = owner;
        plan.groups = new ObjectArrayList(this.groups);
        return plan;
    }

    public Object getOwner() {
        return owner;
    }

    public FetchGroupSet getGroupSet() {
    	return groupSet;
    }

    public FetchPlan addGroup(String name) {
        try {
            synchronized(session) {
                // Cleared before the change so no result built from the old group list can be
                // returned afterwards.
                invalidatePlanCache();
                groups = new ObjectArrayList(groups);
                groups.add(name);
            }
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public FetchPlan removeGroup(String name) {
        try {
            synchronized(session) {
                invalidatePlanCache();
                groups = new ObjectArrayList(groups);
                groups.remove(name);
            }
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public FetchPlan clearGroups() {
        try {
            synchronized(session) {
                invalidatePlanCache();
                groups = new ObjectArrayList(1);
            }
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public Set getGroups() {
        try {
            synchronized(session) {
                // Going through a HashSet drops duplicate names and the list order.
                return new HashSet(Arrays.asList(getGroupNames()));
            }
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public FetchPlan setGroups(String... groupNames) {
        try {
            synchronized(session) {
                invalidatePlanCache();
                groups = new ObjectArrayList(groupNames);
            }
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public FetchPlan setGroups(Collection groupNames) {
        try {
            // A collection holding a non-String element fails with ArrayStoreException when copied
            // into the String array.
            return setGroups((String[]) groupNames.toArray(new String[groupNames.size()]));
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public FetchPlan setGroup(String name) {
        try {
            // The varargs call turns the single name into a one-element group list, replacing all
            // previous groups.
            setGroups(name);
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public FetchPlan setFetchSize(int fetchSize) {
        try {
            synchronized(session) {
                invalidatePlanCache();
                this.fetchSize = fetchSize;
            }
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public FetchPlan setMaxFetchDepth(int maxDepth) {
        try {
            // Accepted values are -1 and any positive number; for example 0 and -2 are rejected
            // before any state changes.
            if (maxDepth == 0 || maxDepth < -1)
                throw Messages.INVALID_ARGUMENT.create(maxDepth, "the maximum fetch depth");
            synchronized(session) {
                invalidatePlanCache();
                maxFetchDepth = maxDepth;
            }
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public int getMaxFetchDepth() {
        return maxFetchDepth;
    }

    public FetchPlan setDetachmentOptions(int options) {
        try {
            // Only the DETACH_LOAD_FIELDS and DETACH_UNLOAD_FIELDS bits may be set, so 0, either
            // bit or both pass and any other bit is rejected; the plan cache is not touched.
            if ((options & ~(FetchPlan.DETACH_LOAD_FIELDS | FetchPlan.DETACH_UNLOAD_FIELDS)) != 0)
                throw Messages.INVALID_ARGUMENT.create(options, "the detachment options");
            detachmentOptions = options;
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public int getDetachmentOptions() {
        return detachmentOptions;
    }

    public FetchPlan setDetachmentRootClasses(Class... rootClasses) {
        try {
            // The caller's array is kept as is, so later changes to it show through
            // getDetachmentRootClasses.
            detachmentRootClasses = rootClasses;
            return this;
        } catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public Class[] getDetachmentRootClasses() {
        return detachmentRootClasses;
    }

    public FetchPlan setDetachmentRoots(Collection roots) {
        try {
            // A null collection fails with NullPointerException, which is routed like any other
            // error.
            detachmentRoots = new ObjectArrayList(roots.toArray());
            return this;
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public Collection getDetachmentRoots() {
        try {
            synchronized(session) {
                // Before any roots are set this returns the shared immutable empty list; otherwise
                // a new ArrayList the caller may change.
                if (detachmentRoots == null)
                    return Collections.EMPTY_LIST;
                return new ArrayList(Arrays.asList(detachmentRoots.toArray()));
            }
        }
        catch (RuntimeException e) {
            throw session.onObjectDBError(e);
        }
    }

    public FetchPlanResult planFor(EntityType type) {
        FetchPlanResult cached;
        if ((cached = cachedPlanFor(type)) != null)
            return cached;

        String[] names = getGroupNames();
        // One FetchGroupRef per group name, in list order, each resolved against the type's system
        // type.
        FetchGroupRef[] refs = new FetchGroupRef[names.length];
        for (int i = 0; i < names.length; i++)
            refs[i] = groupSet.getGroupRef(type.getSysType(), names[i]);
        FetchPlanResult result = new FetchPlanResult(type, refs);
        // Stored even if the group sets change later; cachedPlanFor compares change times on the
        // next lookup.
        planCache.put(type.getId(), result);

        return result;
    }

    FetchPlanResult cachedPlanFor(EntityType type) {
        // For example, with lastChangeTime 10 and a parent set changed at 12, the cache is
        // cleared, lastChangeTime becomes 12 and null makes planFor rebuild.
        for (FetchGroupSet set = groupSet; set != null; set = set.parent)
            if (lastChangeTime < set.getChangeTime()) {
                invalidatePlanCache();
                return null;
            }

        FetchPlanResult cached = (FetchPlanResult) planCache.get(type.getId());
        // An entry that reports itself invalid is rebuilt by planFor and overwritten by its put.
        if ((cached != null) && cached.isValid())
            return cached;
        return null;
    }

    /**
     * lastChangeTime only rises to the newest change time in the chain; it is never lowered here.
     */
    void invalidatePlanCache() {
        planCache.clear();
        for (FetchGroupSet set = groupSet; set != null; set = set.parent)
            lastChangeTime = Math.max(lastChangeTime, set.getChangeTime());
    }

    String[] getGroupNames() {
        return groups.toStringArray();
    }

    public String toString() {
        return "FetchPlan#" + groups;
    }
}
