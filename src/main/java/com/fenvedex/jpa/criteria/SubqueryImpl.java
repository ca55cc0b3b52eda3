/*
 * Implements a criteria subquery nested in a parent query, adding correlation and parenthesized
 * output to the query logic it inherits. Each correlate overload copies a root or join of the
 * enclosing query through its copy constructor and records the copy in m_correlated. Before
 * writing, writeJpql gives each copy its parent's variable name, and collectDeFactoRoots adds the
 * copies as FROM items: a root as itself, a join wrapped in CorrelatedJoin. The fluent methods
 * delegate to the superclass and return this, so calls chain with the Subquery type.
 */
package com.fenvedex.jpa.criteria;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.CommonAbstractCriteria;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.SetJoin;
import javax.persistence.criteria.Subquery;

/**
 * A subquery. Correlated roots and joins are copies that write the variable of the item they copy;
 * in the subquery's FROM they appear as that variable followed by their own joins.
 */
final class SubqueryImpl<T> extends AbstractQueryImpl<T> implements Subquery<T> {

    final AbstractQueryImpl<?> m_parent;
    /**
     * Correlated copies, roots and joins alike, in the order correlate was called.
     */
    final List<FromImpl<?, ?>> m_correlated = new ArrayList<FromImpl<?, ?>>(2);

    SubqueryImpl(AbstractQueryImpl<?> parent, Class<T> clazz) {
        // The subquery resolves names through its parent's metamodel.
        super(parent.m_metamodel, clazz);
        m_parent = parent;
    }

    public Subquery<T> select(Expression<T> expression) {
        setSelection(expression);
        return this;
    }

    public Subquery<T> where(Expression<Boolean> restriction) {
        super.where(restriction);
        return this;
    }

    public Subquery<T> where(Predicate... restrictions) {
        super.where(restrictions);
        return this;
    }

    public Subquery<T> groupBy(Expression<?>... grouping) {
        super.groupBy(grouping);
        return this;
    }

    public Subquery<T> groupBy(List<Expression<?>> grouping) {
        super.groupBy(grouping);
        return this;
    }

    public Subquery<T> having(Expression<Boolean> restriction) {
        super.having(restriction);
        return this;
    }

    public Subquery<T> having(Predicate... restrictions) {
        super.having(restrictions);
        return this;
    }

    public Subquery<T> distinct(boolean distinct) {
        super.distinct(distinct);
        return this;
    }

    public Expression<T> getSelection() {
        // Unchecked cast of the selection stored by select.
        return (Expression<T>) m_selection;
    }

    public AbstractQuery<?> getParent() {
        return m_parent;
    }

    public CommonAbstractCriteria getContainingQuery() {
        return m_parent;
    }

    <F extends FromImpl<?, ?>> F correlated(F copy) {
        m_correlated.add(copy);
        return copy;
    }

    public <Y> Root<Y> correlate(Root<Y> parentRoot) {
        // The argument must be a RootImpl of this package, or the cast throws ClassCastException;
        // the join overloads need their matching JoinImpl classes in the same way.
        return correlated(new RootImpl<Y>((RootImpl<Y>) parentRoot));
    }

    public <X, Y> Join<X, Y> correlate(Join<X, Y> parentJoin) {
        return correlated(new JoinImpl<X, Y>((JoinImpl<X, Y>) parentJoin));
    }

    public <X, Y> CollectionJoin<X, Y> correlate(CollectionJoin<X, Y> parentCollection) {
        return correlated(new JoinImpl.CollectionJoinImpl<X, Y>((JoinImpl.CollectionJoinImpl<X, Y>) parentCollection));
    }

    public <X, Y> SetJoin<X, Y> correlate(SetJoin<X, Y> parentSet) {
        return correlated(new JoinImpl.SetJoinImpl<X, Y>((JoinImpl.SetJoinImpl<X, Y>) parentSet));
    }

    public <X, Y> ListJoin<X, Y> correlate(ListJoin<X, Y> parentList) {
        return correlated(new JoinImpl.ListJoinImpl<X, Y>((JoinImpl.ListJoinImpl<X, Y>) parentList));
    }

    public <X, K, V> MapJoin<X, K, V> correlate(MapJoin<X, K, V> parentMap) {
        return correlated(new JoinImpl.MapJoinImpl<X, K, V>((JoinImpl.MapJoinImpl<X, K, V>) parentMap));
    }

    public Set<Join<?, ?>> getCorrelatedJoins() {
        // A LinkedHashSet keeps the correlate order; correlated roots are left out because they
        // are not Joins.
        Set<Join<?, ?>> joins = new LinkedHashSet<Join<?, ?>>();
        for (FromImpl<?, ?> from : m_correlated)
            if (from instanceof Join)
                joins.add((Join<?, ?>) from);
        return joins;
    }

    @Override
    boolean needsParenthesis() {
        // A subquery is always parenthesized when it appears inside an expression.
        return true;
    }

    /** In a select list a subquery stands in parentheses, as in JPQL. */
    @Override
    void writeJpqlSelect(JpqlWriter out) {
        out.write("(");
        writeJpql(out);
        // With alias "s" this writes "(...) AS s". Only an unaliased subquery is then passed to
        // writeTupleKey.
        out.write(getAlias() != null ? ") AS " + getAlias() : ")");
        if (getAlias() == null)
            out.writeTupleKey(this);
    }

    @Override
    void collectDeFactoRoots(List<FromImpl> froms) {
        super.collectDeFactoRoots(froms);
        for (FromImpl<?, ?> from : m_correlated)
            froms.add(from instanceof RootImpl ? from : new CorrelatedJoin(from));
    }

    @Override
    void writeJpql(JpqlWriter out) {
        // A correlated copy takes the variable name of its parent in this writer.
        for (FromImpl<?, ?> from : m_correlated) {
            FromImpl<?, ?> parent = (FromImpl<?, ?>) from.getCorrelationParent();
            // The parent is written with output muted, so no text appears but its m_varName is
            // settled in this writer before the copy reads it. This must happen before
            // super.writeJpql, which writes the copies.
            out.mute(true);
            parent.writeJpql(out);
            out.mute(false);
            from.m_varName = parent.m_varName;
            from.m_nameWriter = out;
        }
        super.writeJpql(out);
    }

    /** The FROM item of a correlated join: its variable followed by its own joins. */
    static final class CorrelatedJoin extends FromImpl {
        final FromImpl<?, ?> m_join;

        CorrelatedJoin(FromImpl<?, ?> join) {
            // No parent and no model: only writeJpqlFrom is used on this item.
            super(join.m_metamodel, null, null);
            m_join = join;
        }

        @Override
        void writeJpqlFrom(JpqlWriter out) {
            // Writes the copied join's variable, then each join made on the copy, in m_joinList
            // order.
            m_join.writeJpql(out);
            for (JoinImpl<?, ?> join : m_join.m_joinList)
                join.writeJpqlJoin(out);
        }
    }
}
