/*
 * Top-level criteria query that adds ORDER BY to the shared query clauses. It narrows each builder
 * method's return type to CriteriaQuery so calls can chain. The selection is set either directly
 * or through multiselect, which wraps the items in a compound selection. getParameters renders the
 * whole query into a throwaway writer just to collect its parameter expressions.
 */
package com.fenvedex.jpa.criteria;

import com.fenvedex.cache.ErrorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;
import javax.persistence.metamodel.Metamodel;

public final class CriteriaQueryImpl<T> extends AbstractQueryImpl<T> implements CriteriaQuery<T> {

    OrderImpl[] m_order;

    CriteriaQueryImpl(Metamodel metamodel, Class clazz) {
        super(metamodel, clazz);
    }

    public CriteriaQuery<T> select(Selection<? extends T> item) {
        super.setSelection(item);
        return this;
    }

    /**
     * For example, an Object query with two items becomes an Object[] compound selection without
     * NEW, and with one item the type stays Object. A result class C with items a and b becomes
     * the constructor expression "NEW C(a, b)".
     */
    public CriteriaQuery<T> multiselect(Selection<?>... items) {
        ErrorHandler.assertNotNull(items);
        Class clazz = getJavaType();
        if (clazz == Object.class && items.length > 1) {
            clazz = Object[].class;
        }
        // a constructor expression is used unless the result type is Object, Object[] or Tuple
        final boolean construct = (clazz != Object.class && clazz != Object[].class && clazz != Tuple.class);
        return select(new CompoundSelectionImpl<T>(clazz, construct, items));
    }

    public CriteriaQuery<T> multiselect(List<Selection<?>> items) {
        ErrorHandler.assertNotNull(items);
        return multiselect(items.toArray(new Selection[items.size()]));
    }

    public CriteriaQuery<T> distinct(boolean distinct) {
        super.distinct(distinct);
        return this;
    }

    public CriteriaQuery<T> where(Expression<Boolean> expr) {
        super.where(expr);
        return this;
    }

    public CriteriaQuery<T> where(Predicate... preds) {
        super.where(preds);
        return this;
    }

    public CriteriaQuery<T> groupBy(Expression<?>... exprs) {
        super.groupBy(exprs);
        return this;
    }

    public CriteriaQuery<T> groupBy(List<Expression<?>> exprs) {
        super.groupBy(exprs);
        return this;
    }

    public CriteriaQuery<T> having(Expression<Boolean> expr) {
        super.having(expr);
        return this;
    }

    public CriteriaQuery<T> having(Predicate... preds) {
        super.having(preds);
        return this;
    }

    /**
     * Every order must be an OrderImpl. The list is copied into an array, so later changes to the
     * list do not affect the query.
     */
    public CriteriaQuery<T> orderBy(List<Order> orders) {
        m_order = orders.toArray(new OrderImpl[orders.size()]);
        return this;
    }

    public CriteriaQuery<T> orderBy(Order... orders) {
        return orderBy(Arrays.asList(orders));
    }

    public List<javax.persistence.criteria.Order> getOrderList() {
        List<javax.persistence.criteria.Order> result = new ArrayList();
        if (m_order != null) {
            result.addAll(Arrays.asList(m_order));
        }
        return result;
    }

    /**
     * A fresh writer renders the query on each call, so the set reflects the query's current
     * clauses.
     */
    public Set<ParameterExpression<?>> getParameters() {
        JpqlWriter jpql = new JpqlWriter(false, false);
        writeJpql(jpql);
        return jpql.getParameters();
    }

    @Override
    public void writeJpql(JpqlWriter jpql) {
        super.writeJpql(jpql);
        if (m_order != null && m_order.length > 0) {
            jpql.write(" ORDER BY ").writeList(m_order, true);
        }
    }

    static final class OrderImpl extends JpqlWritable implements javax.persistence.criteria.Order {

        final Expression<?> m_expression;
        final boolean m_isAscending;

        OrderImpl(Expression<?> expr, boolean ascending) {
            m_expression = expr;
            m_isAscending = ascending;
        }

        public Expression<?> getExpression() {
            return m_expression;
        }

        public boolean isAscending() {
            return m_isAscending;
        }

        /**
         * Returns a new order with the direction flipped; this order is unchanged.
         */
        public javax.persistence.criteria.Order reverse() {
            return new OrderImpl(m_expression, !m_isAscending);
        }

        @Override
        void writeJpql(JpqlWriter jpql) {
            jpql.write(m_expression.getAlias() != null ? m_expression.getAlias() : m_expression, false);
            if (!m_isAscending) {
                jpql.write(" DESC");
            }
        }
    }
}
