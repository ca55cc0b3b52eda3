/*
 * Gathers a database's query, fetch-group and listener definitions, compares them with another
 * instance, and writes them as three sections in the order queries, groups, listeners, which read
 * restores in that order through the add methods.
 */
package com.fenvedex.cache;

/**
 * Holds the named queries, fetch groups and listeners for a database; queries and groups are keyed
 * by name (JDO queries by their class and name), so adding a second one with the same key replaces
 * the first.
 */
public final class GlobalMetadata implements Exportable {
    final HashMapTable queries = new HashMapTable(5, 1);
    final HashMapTable groups = new HashMapTable(5, 1);
    final ObjectArrayList listeners = new ObjectArrayList(4);

    public boolean isDifferent(GlobalMetadata other) {
        boolean different = false;
        // When this instance has no entries, the result is false without looking at other.
        if (!isEmpty()) {
            // Any one differing section makes the result true.
            different |= !ObjectHelper.arraysEqual(getGroups(), other.getGroups());
            different |= !ObjectHelper.arraysEqual(getQueries(), other.getQueries());
            different |= !ObjectHelper.arraysEqual(getListeners(), other.getListeners());
        }
        return different;
    }

    boolean isEmpty() {
        return queries.isEmpty() && groups.isEmpty() && listeners.isEmpty();
    }

    public void addQuery(QueryDef query) {
        // For example, class Order with query byDate is keyed "Order#byDate"; a query without a
        // class is keyed by its name alone.
        queries.put(query.getClassName() != null ? query.getClassName() + "#" + query.getName() : query.getName(), query);
    }

    public QueryDef[] getQueries() {
        QueryDef[] defs = new QueryDef[queries.size()];
        queries.copyValuesTo(defs);
        return defs;
    }

    public void addGroup(FetchGroup group) {
        groups.put(group.getName(), group);
    }

    public FetchGroup[] getGroups() {
        FetchGroup[] fetchGroups = new FetchGroup[groups.size()];
        groups.copyValuesTo(fetchGroups);
        return fetchGroups;
    }

    public void addListener(ListenerDef listener) {
        // Listeners are appended to a list, not keyed, so they keep the order in which they were
        // added.
        listeners.add(listener);
    }

    public ListenerDef[] getListeners() {
        ListenerDef[] listenerDefs = new ListenerDef[listeners.size()];
        listeners.copyTo(listenerDefs);
        return listenerDefs;
    }

    public void write(ByteWriter writer) {
        // The section order here must match the order read uses.
        SerializableDef.writeAll(getQueries(), writer, true);
        SerializableDef.writeAll(getGroups(), writer, true);
        SerializableDef.writeAll(getListeners(), writer, true);
    }

    public static GlobalMetadata read(ByteReader reader) {
        GlobalMetadata meta = new GlobalMetadata();
        QueryDef[] queryDefs = QueryDef.readAll(reader);
        for (QueryDef query : queryDefs)
            meta.addQuery(query);
        FetchGroup[] fetchGroups = FetchGroup.readAll(reader);
        for (FetchGroup group : fetchGroups)
            meta.addGroup(group);
        ListenerDef[] listenerDefs = ListenerDef.readAll(reader);
        for (ListenerDef listener : listenerDefs)
            meta.addListener(listener);
        return meta;
    }

    public ExplainNode export() {
        ExplainNode node = new ExplainNode("Global-Metadata", null);
        node.addAll("Queries", getQueries());
        // Fetch groups appear under the "Generators" label.
        node.addAll("Generators", getGroups());
        node.addAll("Listeners", getListeners());
        return node;
    }
}
