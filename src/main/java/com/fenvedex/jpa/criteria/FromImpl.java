/*
 * Represents a query source, either a root or a join, together with the tree of joins and fetch
 * joins hanging from it. The join and fetch methods build JoinImpl nodes from the attribute path
 * get(attrName), record them in the join or fetch list, and return them; typed overloads reduce to
 * the name-based forms, with INNER as the default type. When the query is written, writeJpql
 * prints this source's variable, "$" followed by an index from the writer, and writeJpqlFrom
 * prints every join and then every fetch in creation order. Each of those in turn prints its own
 * nested joins. Correlated copies share the metamodel, parent path and model of their source but
 * start with empty join lists.
 */
package com.fenvedex.jpa.criteria;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.SetJoin;
import javax.persistence.metamodel.Bindable;
import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * The implementation of From, and also a base class for JoinImpl<X,Y>.
 */
abstract class FromImpl<Z,T> extends PathImpl<T> implements From<Z,T> {

    // The correlated parent, or null if this from is not correlated
    final From<Z,T>         m_correlationParent;

    /**
     * Lists keep creation order, and that order is used both for writing and for the sets that
     * getJoins and getFetches return.
     */
    final List<JoinImpl<T,?>> m_joinList  = new ArrayList<JoinImpl<T,?>>(4); // joins
    final List<JoinImpl<T,?>> m_fetchList = new ArrayList<JoinImpl<T,?>>(4); // fetch joins

    // A generated variable name, cached per writer and regenerated when the writer changes
    String m_varName;
    /**
     * The writer that m_varName was generated for, compared by identity in writeJpql.
     */
    JpqlWriter m_nameWriter;

    FromImpl(Metamodel metamodel, Path<?> parentPath, Bindable model) {
        super(metamodel, parentPath, model);
        // A source built from a path is never correlated.
        m_correlationParent = null;
    }

    // Creates a correlated copy of the specified from
    FromImpl(FromImpl<Z,T> from) {
        // Only the path and model are taken from the source; its joins and fetches are not, so the
        // copy starts with empty lists and gets its own variable name on its first write.
        super(from.m_metamodel, from.getParentPath(), from.getModel());
        m_correlationParent = from;
    }

    // From

    public final boolean isCorrelated() {
        return m_correlationParent != null;
    }

    public final From<Z, T> getCorrelationParent() {
        return m_correlationParent;
    }

    public final Set<Join<T,?>> getJoins() {
        // A new LinkedHashSet on each call keeps creation order, and adding to it does not change
        // the join list.
        return new LinkedHashSet<Join<T,?>>(m_joinList);
    }

    public final Set<Fetch<T,?>> getFetches() {
        return new LinkedHashSet<Fetch<T,?>>(m_fetchList);
    }

    public final <X, Y> Join<X,Y> join(String attrName, JoinType type) {
        // This source becomes the parent and get(attrName) supplies the attribute path; the fetch
        // flag is false. The raw type lets one instance satisfy any requested Join type.
        JoinImpl join = new JoinImpl(m_metamodel, this, get(attrName), type, false);
        m_joinList.add(join);
        return join;
    }

    public final <X, Y> Join<X,Y> join(String attrName) {
        return join(attrName, JoinType.INNER);
    }

    public final <Y> Join<T,Y> join(SingularAttribute<? super T,Y> attr, JoinType type) {
        // Only the attribute's name is used, so this resolves exactly like the string-named form.
        return join(attr.getName(), type);
    }

    public final <Y> Join<T,Y> join(SingularAttribute<? super T,Y> attr) {
        return join(attr, JoinType.INNER);
    }

    public final <Y> CollectionJoin<T,Y> join(CollectionAttribute<? super T,Y> attr) {
        return join(attr, JoinType.INNER);
    }

    public final <Y> CollectionJoin<T,Y> join(CollectionAttribute<? super T,Y> attr, JoinType type) {
        return joinCollection(attr.getName(), type);
    }

    public final <X, Y> CollectionJoin<X,Y> joinCollection(String attrName) {
        return joinCollection(attrName, JoinType.INNER);
    }

    public final <X, Y> CollectionJoin<X,Y> joinCollection(String attrName, JoinType type) {
        // Each typed kind builds its own subclass but goes into the same join list, so joins of
        // all kinds are written interleaved in creation order.
        JoinImpl.CollectionJoinImpl join = new JoinImpl.CollectionJoinImpl(m_metamodel, this, get(attrName), type);
        m_joinList.add(join);
        return join;
    }

    public final <Y> SetJoin<T,Y> join(SetAttribute<? super T,Y> attr) {
        return join(attr, JoinType.INNER);
    }

    public final <Y> SetJoin<T,Y> join(SetAttribute<? super T,Y> attr, JoinType type) {
        return joinSet(attr.getName(), type);
    }

    public final <X, Y> SetJoin<X,Y> joinSet(String attrName) {
        return joinSet(attrName, JoinType.INNER);
    }

    public final <X, Y> SetJoin<X,Y> joinSet(String attrName, JoinType type) {
        JoinImpl.SetJoinImpl join = new JoinImpl.SetJoinImpl(m_metamodel, this, get(attrName), type);
        m_joinList.add(join);
        return join;
    }

    public final <Y> ListJoin<T,Y> join(ListAttribute<? super T,Y> attr) {
        return join(attr, JoinType.INNER);
    }

    public final <Y> ListJoin<T,Y> join(ListAttribute<? super T,Y> attr, JoinType type) {
        return joinList(attr.getName(), type);
    }

    public final <X, Y> ListJoin<X, Y> joinList(String attrName) {
        return joinList(attrName, JoinType.INNER);
    }

    public final <X, Y> ListJoin<X, Y> joinList(String attrName, JoinType type) {
        JoinImpl.ListJoinImpl join = new JoinImpl.ListJoinImpl(m_metamodel, this, get(attrName), type);
        m_joinList.add(join);
        return join;
    }

    public final <K, V> MapJoin<T,K,V> join(MapAttribute<? super T,K,V> attr) {
        return join(attr, JoinType.INNER);
    }

    public final <K, V> MapJoin<T,K,V> join(MapAttribute<? super T,K,V> attr, JoinType type) {
        return joinMap(attr.getName(), type);
    }

    public final <X, K, V> MapJoin<X, K, V> joinMap(String attrName) {
        return joinMap(attrName, JoinType.INNER);
    }

    public final <X, K, V> MapJoin<X, K, V> joinMap(String attrName, JoinType type) {
        JoinImpl.MapJoinImpl join = new JoinImpl.MapJoinImpl(m_metamodel, this, get(attrName), type);
        m_joinList.add(join);
        return join;
    }

    public final <X,Y> Fetch<X,Y> fetch(String attrName, JoinType type) {
        // A fetch is created with the fetch flag set, which makes it write JOIN FETCH and leave
        // out its own variable, unless fetches are made from it.
        JoinImpl fetch = new JoinImpl(m_metamodel, this, get(attrName), type, true);
        // Fetches are kept apart from joins, so all fetches are written after all joins whatever
        // order the calls were made in.
        m_fetchList.add(fetch);
        return fetch;
    }

    public final <X,Y> Fetch<X,Y> fetch(String attrName) {
        return fetch(attrName, JoinType.INNER);
    }

    public final <Y> Fetch<T,Y> fetch(SingularAttribute<? super T,Y> attr, JoinType type) {
        return fetch(attr.getName(), type);
    }

    public final <Y> Fetch<T,Y> fetch(SingularAttribute<? super T,Y> attr) {
        return fetch(attr, JoinType.INNER);
    }

    public final <Y> Fetch<T,Y> fetch(PluralAttribute<? super T,?,Y> attr, JoinType type) {
        // Plural attributes use the same JoinImpl as singular ones; no collection-specific
        // subclass is made for fetches.
        return fetch(attr.getName(), type);
    }

    public final <Y> Fetch<T,Y> fetch(PluralAttribute<? super T,?,Y> attr) {
        return fetch(attr, JoinType.INNER);
    }

    // CriteriaElement

    @Override
    void writeJpql(JpqlWriter out) {
        // In case a writer changes, override the name to preserve integrity.
        if (m_nameWriter != out && (m_varName == null || out.shouldOverrideVarNames())) {
            // A new name is made only when the writer differs from the cached one and either no
            // name exists yet or that writer asks for names to be overridden. If the first writer
            // A allocates 0, the name is $0; a later writer B that does not override keeps $0 and
            // leaves A cached, while one that does gets a fresh index. Repeated writes through the
            // same writer keep the name, so each reference to this source in one output matches.
            m_varName = "$" + out.allocateRootIx();
            m_nameWriter = out;
        }
        out.write(m_varName);
    }

    void writeJpqlFrom(JpqlWriter out) {
        // Each join writes its own clause and then its nested joins and fetches, so the output
        // follows the join tree depth first.
        for (JoinImpl<T,?> join : m_joinList)
            join.writeJpqlJoin(out);
        for (JoinImpl<T,?> join : m_fetchList)
            join.writeJpqlJoin(out);
    }
}
