package com.fenvedex.cache;

import com.fenvedex.OID;
import com.fenvedex.spi.OType;

import java.util.Collection;

import javax.jdo.datastore.DataStoreCache;
import javax.jdo.identity.SingleFieldIdentity;
import javax.persistence.Cache;
import javax.persistence.SharedCacheMode;

/**
 * In-memory cache of entity instances in serialized form.
 *
 */
public final class EntityCache extends ChainedHashCache implements Cache, DataStoreCache {

    SharedCacheMode mode = SharedCacheMode.UNSPECIFIED;

    ObjectStore store;

    boolean enabled;
    
    /**
     * Creates an entity cache with the specified capacity in bytes.
     * 
     * @param capacity cache capacity in bytes - 0 for no caching.
     */
    public EntityCache(long capacity) {
        // Initial bucket count 17 with load factor 0.5, and capacity as the byte budget.
        super(17, 0.5f, 0, capacity);
        
        // A positive capacity starts in ALL mode, zero starts in NONE, and either way enabled is
        // derived from both.
        this.mode = capacity > 0? SharedCacheMode.ALL : SharedCacheMode.NONE;
        
        this.updateEnabled();
    }
    
    @Override
    protected Linkable[] createBuckets(int n) {
        // Buckets are typed as CacheEntry so lookups can cast the array directly.
        return new CacheEntry[n];
    }
    
    // Mode management:
    
    public void setMode(SharedCacheMode mode) {
        // convert null to UNSPECIFIED:
        this.mode = mode != null? mode : SharedCacheMode.UNSPECIFIED;
        
        // update caching flag:
        this.updateEnabled();
    }

    public void setStore(ObjectStore store) {
        this.store = store;
    }

    void updateEnabled() {
        // Both a positive byte capacity and a mode other than NONE are needed; UNSPECIFIED still
        // enables caching.
        this.enabled = this.capacity > 0 && this.mode != SharedCacheMode.NONE;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public SharedCacheMode getMode() {
        return this.mode;
    }
    
    //
    //
    // javax.persistence.Cache:
    
    /**
     * @return TRUE if this cache contains an entry matching the specified class and key.
     */
    @Override
    public boolean contains(Class cls, Object key) {
        try {
            // Without a store the type cannot be resolved, so nothing can be reported as cached.
            if (!enabled || this.store == null) {
                return false;
            }

            OType type = this.store.getType(cls);
            if (!type.isEntity()) {
                return false;
            }

            // convert generic object to simple/compound Value:
            KeyMapper mapper = ((EntityType) type).getFieldSet();
            // A key that is already a Value is used as is; any other key goes through the type's
            // key mapper.
            Value vk = key instanceof Value? (Value) key: mapper.toValue(key);

            // perform a lookup:
            CacheEntry entry = this.lookup(type.getId(), vk, true);

            // An entry found without serialized state does not count as contained.
            return entry != null && entry.bytes != null;
            
        } catch (RuntimeException e) {
            throw this.store.getErrorHandler().wrap(e);
        }
    }

    /**
     * Evicts single cache entry from this cache.
     */
    @Override
    public void evict(Class cls, Object key) {
        try {
            if (enabled && this.store != null) {
                OType type = this.store.getType(cls);
                if (type.isEntity()) {
                    // convert generic object to simple/compound Value:
                    Value vk = ((EntityType) type).getFieldSet().toValue(key);

                    // remove entry:
                    this.removeEntry(type.getId(), vk, true);
                }
            }
        } catch (RuntimeException e) {
            throw this.store.getErrorHandler().wrap(e);
        }
    }

    /**
     * This method evicts all (2nd level) cache entries whose keys are composed of the specified
     * entity type and any possible primary key.
     * No operation if this cache is currently disabled.
     *
     * @param cls the pure entity class to evict.
     */
    @Override
    public void evict(@SuppressWarnings("rawtypes") Class cls) {
        try {
            if (enabled && this.store != null) {
                OType type = this.store.getType(cls);
                if (type.isEntity()) {
                    this.removeType(type.getId(), true);
                }
            }
        } catch (RuntimeException e) {
            throw this.store.getErrorHandler().wrap(e);
        }
    }

    /**
     * Evicts all cache entries.
     */
    @Override
    public void evictAll() {
        try {
            // Disabled caches hold nothing to evict, so the clear is skipped.
            if (enabled) {
                this.clear();
            }
        } catch (RuntimeException e) {
            throw this.store.getErrorHandler().wrap(e);
        }
    }

    /**
     * Pinning is not supported; every pin and unpin variant ends in a no-op.
     */
    @Override
    public void pin(Object key) {
    }

    @Override
    public void pinAll(Object... keys) {
        for (Object key : keys) {
            this.pin(key);
        }
    }

    @Override
    public void pinAll(Collection keys) {
        this.pinAll(keys.toArray());
    }

    @Override
    public void pinAll(Class cls, boolean includeSubclasses) {
    }

    @Override
    public void pinAll(boolean includeSubclasses, Class cls) {
        this.pinAll(cls, includeSubclasses);
    }

    @Override
    public void unpin(Object key) {
    }

    @Override
    public void unpinAll(Object... keys) {
        for (Object key : keys) {
            this.unpin(key);
        }
    }

    @Override
    public void unpinAll(Collection keys) {
        this.unpinAll(keys.toArray());
    }

    @Override
    public void unpinAll(Class cls, boolean includeSubclasses) {
    }

    @Override
    public void unpinAll(boolean includeSubclasses, Class cls) {
        this.unpinAll(cls, includeSubclasses);
    }


    //
    //
    // javax.jdo.DataStoreCache:

    /**
     * Evicts single cache entry from this Level-2 cache.
     * No operation if this cache is currently disabled.
     *
     * @param o the JDO identifier of the entry to evict.
     */
    @Override
    public void evict(Object o) {
        try {
            if (enabled && this.store != null) {
                OType type = null;
                Value vk = null;

                if (o instanceof OID) {
                    OID oid = (OID) o;
                    // An OID carries the type id directly, so no type resolution is needed and
                    // matching is exact.
                    this.removeEntry(oid.getTypeId(), new SimpleKey(oid.getObjectId()), true);

                } else if (o instanceof SingleFieldIdentity) {
                    SingleFieldIdentity sfi = (SingleFieldIdentity) o;

                    type = this.store.getType(sfi.getTargetClass());
                    if (type instanceof EntityType) {
                        vk = ((EntityType) type).getFieldSet().toValue(sfi.getKeyAsObject());
                        this.removeEntry(type.getId(), vk, true);
                    }

                } else {
                    // o == application defined identity instance (!):
                    type = this.store.resolveType(o.getClass(), true); // force
                    vk = ((EntityType) type).getFieldSet().toValue(o);
                    this.removeEntry(type.getId(), vk, true);
                }
            }
        } catch (RuntimeException e) {
            throw this.store.getErrorHandler().wrap(e);
        }
    }

    /**
     * Evicts a collection of ids from this Level-2 cache.
     * No operation if this cache is currently disabled.
     *
     * @param os collection of target ids.
     */
    @Override
    public void evictAll(Object... os) {
        for (Object o: os) {
            this.evict(o);
        }
    }

    /**
     * Evicts a collection of ids from this Level-2 cache.
     * No operation if this cache is currently disabled.
     *
     * @param c the collection of target ids.
     */
    @Override
    public void evictAll(Collection c) {
        this.evictAll(c.toArray());
    }

    /**
     * Evicts all queryable instances of a class hierarchy from this Level-2 cache.
     * No operation if this cache is currently disabled.
     *
     * @param cls the Class to be evicted.
     * @param subclasses whether to include subclasses or not.
     */
    @Override
    public void evictAll(Class cls, boolean subclasses) {
        try {
            if (enabled && this.store != null) {
                OType type = this.store.getType(cls);
                if (type.isEntity()) {
                    this.removeType(type.getId(), subclasses);
                }
            }
        } catch (RuntimeException e) {
            throw this.store.getErrorHandler().wrap(e);
        }
    }

    /**
     * Evicts all queryable instances of a class hierarchy from this Level-2 cache.
     * No operation if this cache is currently disabled.
     *
     * @param subclasses whether to include subclasses or not.
     * @param cls the class to be evicted.
     */
    @Override
    public void evictAll(boolean subclasses, Class cls) {
        this.evictAll(cls, subclasses);
    }


    //
    //
    // Main API:

    /**
     * @return the serialized state of the specified object, or NULL if not cached.
     */
    public byte[] getBytes(ObjectId id, boolean smartMatch) {
        if (!enabled) {
            return null;
        }

        // find in cache:
        CacheEntry entry = this.find(id, smartMatch);

        return entry != null? entry.bytes : null;
    }

    /**
     * 
     * @param id - object & type ids.
     * @return NULL if not found in cache, else cache entry.
     */
    CacheEntry find(ObjectId id, boolean smartMatch) {
        if (!enabled) {
            return null;
        }

        // lookup:
        return this.lookup(id.getTypeId(), id.getPrimaryKey(), smartMatch);
    }

    /**
     * It assumes that caching is enabled.
     */
    CacheEntry lookup(int tid, Value key, boolean smartMatch) {
        CacheEntry e;
        CacheEntry[] bs;

        // lock cache to avoid conflicting operations:
        synchronized (this) {
            // locate first entry matching query criteria:
            bs = (CacheEntry[]) this.buckets;
            // Non-negative hash modulo table size picks the bucket; masking the sign bit keeps the
            // index in range for negative hash codes, e.g. -7 & 0x7FFFFFFF is a large positive
            // value.
            e = bs[(key.hashCode() & 0x7FFFFFFF) % bs.length];
            while (e != null) {
                // Smart matching accepts an entry whose type the store relates to the requested
                // type, so a lookup by a base class can hit a subclass entry stored under the same
                // key.
                if (smartMatch? e.matchesInStore(tid, key, this.store) : e.matches(tid, key)) {
                    // found:
                    if (e.lruLink != null) {
                        // Moving a hit to the most recent end of the LRU list keeps it from being
                        // the next one evicted; entries with no LRU link are left where they are.
                        unlinkLru(e);
                        linkLru(e);
                    }
                    return e;
                }
                e = (CacheEntry) e.next;
            }

        }

        return null;
    }

    /**
     * Applies a change set.
     * @param changes
     */
    public void applyChanges(ChangeSet changes, ObjectRef[] extraDeleted) {
        // The whole change set is applied under one lock so readers never see it half applied.
        synchronized (this) {
            FieldSerializer ser = null;
            for (ChangeGroup cg : changes.getGroups()) {
                int tid = cg.getTypeId();
                // Negative type ids are skipped and not cached.
                if (tid >= 0) {
                    EntityType type = (EntityType) this.store.getTypeById(tid);

                    // process fields:
                    int count = cg.size();
                    while (count-- > 0) {
                        FieldUpdate fu = (FieldUpdate) cg.get(count);
                        Value key = fu.getKey();

                        // check type of update:
                        if (fu.getOperation() == 4) {
                            // deleted instance:
                            if (!fu.getKey().isEmpty()) {
                                this.removeEntry(tid, key, false);
                            }
                            
                        } else if (!fu.isComposite()) {
                            // update serialized state:
                            this.put(type, key, fu.getBytes(), false);
                            
                        } else {
                            // serialize the value:
                            if (ser == null) {
                                // Created lazily and reused across all composite updates of this
                                // change set.
                                ser = new FieldSerializer();
                            }
                            byte[] newState = ser.serialize(fu);
                            if (newState != null) {
                                this.put(type, fu.getEntityKey(), newState, false);
                            }
                        }
                    }
                }
            }

            // remove all deleted objects:
            for (ObjectRef kill : extraDeleted) {
                // Extra deletions are applied after the change groups so they win over any state
                // just stored for the same object.
                this.removeEntry(kill.getTypeId(), kill.getKey(), false);
            }
        }
    }

    /**
     * Stores the serialized state of an entity.
     * 
     * @param skipEmpty whether an existing entry without serialized state is left unchanged.
     */
    public synchronized void put(EntityType type, Value key, byte[] bytes, boolean skipEmpty) {
        // check cache mode:
        if (this.mode != null) {
            // DISABLE_SELECTIVE skips only types explicitly marked not cacheable; ENABLE_SELECTIVE
            // stores only types explicitly marked cacheable, so an unset flag counts as excluded
            // there.
            switch (this.mode) {
                case DISABLE_SELECTIVE:
                    if (type.getFlag() == Boolean.FALSE) {
                        return;
                    }
                    break;
                case ENABLE_SELECTIVE:
                    if (type.getFlag() != Boolean.TRUE) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        
        // locate entry:
        int hash = key.hashCode() & 0x7FFFFFFF;
        int lim = hash % this.buckets.length;
        CacheEntry e = (CacheEntry) this.buckets[lim];
        int tid = type.getId();
        while (e != null && !e.matches(tid, key)) {
            e = (CacheEntry) e.next;
        }

        // update existing or add new:
        if (e != null) {
            if (e.bytes != null) {
                // The old size is subtracted and the entry unlinked before its bytes are replaced,
                // so usedBytes and the LRU list only ever account for the current state.
                this.usedBytes -= e.size();
                this.unlinkLru(e);
            } else if (skipEmpty) {
                return; 
            }
            e.bytes = bytes;
        } else {
            e = new CacheEntry(tid, key, bytes);
            // Room is prepared before linking, and the bucket index is recomputed afterwards
            // because preparing may resize the bucket array.
            this.prepareAdd();
            this.addToBucket(hash % this.buckets.length, e);
        }

        // make entry the most recent used one:
        linkLru(e);

        // maintain capacity:
        this.usedBytes += e.size();
        // Evicts from the eldest end until the byte budget holds again; with capacity 0 the cache
        // is disabled, so this loop is only reached when capacity is positive.
        while (this.usedBytes > this.capacity) {
            // evict the eldest entries:
            this.evictEntry(this.eldest);
        }
    }

    public void evictChanges(ChangeSet changes, ObjectRef[] extraDeleted) {
        synchronized (this) {
            for (ChangeGroup cg : changes.getGroups()) {
                int tid = cg.getTypeId();

                // process fields:
                int count = cg.size();
                while (count-- > 0) {
                    FieldUpdate fu = (FieldUpdate) cg.get(count);

                    // evict old state:
                    if (!fu.getKey().isEmpty()) {
                        this.removeEntry(tid, fu.getEntityKey(), false);
                    }
                }
            }

            // remove all deleted objects:
            for (ObjectRef kill : extraDeleted) {
                this.removeEntry(kill.getTypeId(), kill.getKey(), false);
            }
        }
    }

    /**
     * It assumes that caching is enabled.
     */
    void removeEntry(int tid, Value key, boolean smartMatch) {
        synchronized (this) {
            CacheEntry prev = null;
            CacheEntry e;
            CacheEntry[] bs = (CacheEntry[]) this.buckets;
            
            int lim = (key.hashCode() & 0x7FFFFFFF) % bs.length;
            e = bs[lim];
            while (e != null) {
                if (smartMatch? e.matchesInStore(tid, key, this.store) : e.matches(tid, key)) {
                    // The count is decremented for every removed entry, but usedBytes and the LRU
                    // list change only when the entry held bytes, since only those were linked.
                    --this.count;
                    if (prev != null) {
                        prev.next = e.next;
                    } else {
                        bs[lim] = (CacheEntry) e.next;
                    }
                    if (e.bytes != null) {
                        this.unlinkLru(e);
                        this.usedBytes -= e.size();
                    }
                    return;
                }
                prev = e;
                e = (CacheEntry) e.next;
            }
        }
    }

    void removeType(int tid, boolean includeSubclasses) {
        synchronized (this) {
            CacheEntry e;
            CacheEntry prev;
            int i = this.buckets.length;
            
            while (i-- > 0) {
                prev = null;
                e = (CacheEntry) this.buckets[i];
                while (e != null) {
                    // With subclasses included, the store decides whether an entry type belongs to
                    // the evicted hierarchy.
                    if (includeSubclasses? this.store.includesType(tid, e.typeId) : tid == e.typeId) {
                        // remove:
                        --this.count;
                        if (e.bytes != null) {
                            this.unlinkLru(e);
                            this.usedBytes -= e.size();
                        }
                        // Advancing before relinking keeps prev unchanged, so consecutive matches
                        // in one chain are all removed.
                        e = (CacheEntry) e.getNext();
                        // unlink entry:
                        if (prev == null) {
                            this.buckets[i] = e;
                        } else {
                            prev.setNext(e);
                        }
                    } else {
                        // move forward:
                        prev = e;
                        e = (CacheEntry) e.getNext();
                    }
                }
            }
        }
    }

    //
    // ENTRY:

    /**
     * Cache entry holding the serialized state of one entity.
     */
    static final class CacheEntry extends ChainedEntry {
        final int typeId;
        final Value key;

        /**
         * Serialized instance.
         */
        byte[] bytes;

        public Value getKey() {
            return this.key;
        }

        CacheEntry(int typeId, Value key, byte[] serialized) {
            this.typeId = typeId;
            this.key = key;
            this.bytes = serialized;
        }

        @Override
        public boolean equals(Object o) {
            // Assumes the compared object is a CacheEntry; any other type throws
            // ClassCastException.
            CacheEntry other = (CacheEntry) o;
            return this.key.equals(other.key) && this.typeId == other.typeId;
        }

        @Override
        public int hashCode() {
            // Hashes on the key only, so entries of different types with equal keys share a bucket
            // and are told apart by typeId.
            return this.key.hashCode();
        }

        @Override
        public boolean matchesObject(Object o) {
            // Entries are matched by type id and key, never through a generic object.
            throw new InternalException();
        }

        boolean matchesInStore(int tid, Value key, ObjectStore store) {
            // same key, type relation resolved by the store:
            return this.key.equals(key) && store.includesType(tid, this.typeId);
        }

        boolean matches(int tid, Value key) {
            // exact cache match:
            return this.typeId == tid && this.key.equals(key);
        }

        @Override
        public int size() {
            // fixed entry overhead plus serialized data and key size:
            return 40 + 8 + bytes.length + this.key.getByteSize();
        }

        @Override
        public String toString() {
            return this.typeId + ":" + this.key;
        }
    }

	@Override
	public <T> T unwrap(Class<T> cls) {
		throw new UnsupportedOperationException();
	}   
}
