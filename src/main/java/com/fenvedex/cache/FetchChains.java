/*
 * Splits an entity type's members into two singly linked chains using a table of per-member fetch
 * settings: container or multi-valued members that have a setting form the fetch chain, and
 * members with no setting form the bit chain. fetchAll walks the fetch chain for one owner object
 * and passes each member value that still needs loading to a FetchCallback, with an adjusted
 * depth. memberBits initializes every bit-chain member on an object and returns their indexes as a
 * MemberBits.
 */
package com.fenvedex.cache;

import com.fenvedex.spi.OType;

final class FetchChains {
    FetchLink fetchChain;
    MemberLink bitChain;

    FetchChains(EntityType type, HashMapTable references) {
        HashMapTable values = new HashMapTable(references);

        // Each call prepends to the chains, so extra-list members end up ahead of main-list
        // members.
        collectMembers(values, type.getFieldSet().getMainList());
        collectMembers(values, type.getFieldSet().getExtraList());
    }
    
    void collectMembers(HashMapTable values, UpdateLogic members) {
        // collect all fetch requests and bit chain members
        FieldMapping[] memberArray = members.getMappings();
        // Walking the array backwards while prepending keeps each list's members in array order
        // within the chain.
        for (int i = memberArray.length; i-- > 0; ) {
            FieldMapping member = memberArray[i];
            final Object value = values.extract(member.getName());
            // Members that have a setting but are neither container nor multi-valued join neither
            // chain.
            if (value == null)
                bitChain = new MemberLink(member, bitChain);
            else {
                OType memberType = member.getType();
                if (memberType.isContainer() || memberType.isMulti()) {
                    // An Integer setting gives a depth-only link with a null factory; any other
                    // value must be a FetchContext or the cast throws.
                    if (value instanceof Integer)
                        fetchChain = new FetchLink(member, (Integer) value, fetchChain);
                    else
                        fetchChain = new FetchLink(member, (FetchContext) value, fetchChain);
                }
            }
        }
    }

    void fetchAll(Object owner, int depth, FetchCallback callback) {
        for (FetchLink fetchLink = fetchChain; fetchLink != null; fetchLink = fetchLink.next) {
            int ld = fetchLink.depth;
            int linkDepth = depth;
            // A negative link depth always replaces the caller's depth for this link; a positive
            // one raises it only when larger. For example depth 2 with link depth 5 gives 5, and
            // with -1 gives -1.
            if (ld < 0)
                linkDepth = ld;
            else if ((ld > 0) && (ld > depth))
                linkDepth = ld;
            FieldMapping member = fetchLink.member;
            Object value = member.getValue(owner);
            ObjectId oid;
            // A value is skipped only when it is a non-proxy entity whose status needs no fetch;
            // null values, proxies and objects without an entity id are passed on.
            if ((value == null) || (value instanceof InstanceProxy) ||
                ((oid = EntityLookup.getEntity(value)) == null) || oid.getStatus().needsFetch())
                if (!member.getValueType().isReference() || member.getType().isMulti() || (value instanceof InstanceProxy))
                    callback.fetchValue(value, linkDepth, fetchLink.factory);
                else
                    callback.fetchRelation(callback.currentObject(), owner, member, linkDepth,
                                           fetchLink.factory);
        }
    }

    /**
     * Returns an empty set when every member had a setting.
     */
    public MemberBits memberBits(Object object) {
        MemberBits bits = new MemberBits();
        for (MemberLink memberLink = bitChain; memberLink != null; memberLink = memberLink.next) {
            FieldMapping member = memberLink.member;
            member.initialize(object);
            bits.set(member.getMemberIx());
        }
        return bits;
    }

    static final class FetchLink {
        final FieldMapping member;
        final FetchContext factory;
        final int depth;
        final FetchLink next;

        FetchLink(FieldMapping member, int depth, FetchLink next) {
            this.member = member;
            this.factory = null;
            this.depth = depth;
            this.next = next;
        }

        FetchLink(FieldMapping member, FetchContext factory, FetchLink next) {
            this.member = member;
            this.factory = factory;
            // Depth 0 means fetchAll passes the caller's depth unchanged for this link.
            this.depth = 0;
            this.next = next;
        }
    }

    static final class MemberLink {
        final FieldMapping member;
        final MemberLink next;

        MemberLink(FieldMapping member, MemberLink next) {
            this.member = member;
            this.next = next;
        }
    }
}
