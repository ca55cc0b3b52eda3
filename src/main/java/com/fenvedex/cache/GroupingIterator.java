/*
 * Reads the whole input during open and groups its rows. Without a group key every row accumulates
 * into one slot array and one result is produced; with a key each distinct key value gets its own
 * slot array in a hash table, and advance yields one group at a time, finishing its aggregates and
 * skipping groups that fail the having condition. The listeners are notified before each row's key
 * is read and before accumulating, so they see the current input row.
 */
package com.fenvedex.cache;

public final class GroupingIterator implements QueryIterator {
    final QueryIterator input;
    final ValueObject groupKey;
    final CacheListener groupKeyFn;
    final QueryUnit having;
    final AggregateNode[] aggregates;
    final CacheListener groupFn;
    final int slotCount;
    HashTableIterator results;
    boolean emitted;

    public GroupingIterator(QueryIterator input, SelectNode groupBy, SelectNode having,
                            ObjectArrayList aggregates) {
        this.input = input;
        if (groupBy != null) {
            this.groupKey = groupBy.getKeyValue();
            this.groupKeyFn = groupBy.getKeyListener();
        }
        else {
            this.groupKey = null;
            this.groupKeyFn = null;
        }
        this.having = (having != null)? having.getNode() : null;
        this.aggregates = new AggregateNode[aggregates.size()];
        aggregates.copyTo(this.aggregates);
        CacheListener listener = null;
        for (AggregateNode aggregate: this.aggregates)
            listener = CompositeListener.combine(listener, aggregate.getNode().getListener());
        this.groupFn = listener;
        int count = 0;
        // Each aggregate is given the running slot count and returns the updated one, so slotCount
        // is the width of every slot array.
        for (AggregateNode aggregate: this.aggregates)
            count = aggregate.allocateSlots(count);
        this.slotCount = count;
    }

    public void open() {
        final ValueObject groupKey = this.groupKey;
        final CacheListener groupKeyFn = this.groupKeyFn;
        final AggregateNode[] aggregates = this.aggregates;
        final CacheListener groupFn = this.groupFn;
        input.open();
        // With empty input the single result is still produced, from aggregates finished on an
        // untouched slot array.
        if (groupKey == null) { // without grouping a single result is produced
            Object[] state = new Object[slotCount];
            for (QueryIterator in = input; in.advance();) {
                if (groupFn != null)
                    groupFn.notifyChange(null);
                for (AggregateNode aggregate: aggregates)
                    aggregate.accumulate(state);
            }
            // Aggregates are finished here at open; in the grouped case they are finished in
            // advance, per group.
            for (AggregateNode aggregate: aggregates)
                aggregate.finish(state);
            emitted = false;
        }
        else {
        	HashMapTable state = new HashMapTable(37, 0.5f);
            for (QueryIterator in = input; in.advance();) {
                if (groupKeyFn != null)
                    groupKeyFn.notifyChange(null);
            	Value val = groupKey.getValue();
                // Rows whose key value finds the same table entry share one slot array.
                Object[] slots = (Object[]) state.get(val);
                if (slots == null) {
                    slots = new Object[slotCount];
                    state.put(val, slots);
                }
                if (groupFn != null)
                    groupFn.notifyChange(null);
                for (AggregateNode aggregate: aggregates)
                    aggregate.accumulate(slots);
            }
        	results = new HashTableIterator(state);
        }
    }

    public boolean advance() {
        if (results == null) {
            if (emitted) // the single result was already returned
                return false;
            emitted = true;
            return true;
        }
        for (;;) {
            HashMapTable.Entry entry = (HashMapTable.Entry) results.next();
            // Empty input gives an empty table, so no row is returned.
            if (entry == null)
                return false;
            // The key is set before finish and the having test, so expressions reading the group
            // key see this group.
            groupKey.setValue((Value) entry.key);
            if (aggregates.length > 0) {
                final Object[] state = (Object[]) entry.value;
                for (int i = aggregates.length; i-- > 0; )
                    aggregates[i].finish(state);
            }
            if ((having == null) || having.isTrue())
                return true;
        }
    }

    public final void close() {
        input.close();
        if (groupKeyFn instanceof QueryUnit)
            ((QueryUnit) groupKeyFn).close();
        if (groupKey != null)
            groupKey.close();
        if (groupFn instanceof QueryUnit)
            ((QueryUnit) groupFn).close();
        for (AggregateNode aggregate: aggregates)
            aggregate.close();
        if (having != null)
            having.close();
        results = null;
    }
}
