/*
 * Implements the JPA CriteriaBuilder factory: each call turns its operands into query, order,
 * parameter, literal, predicate or expression objects from CriteriaQueryImpl, CriteriaElement and
 * the Expressions helpers. The metamodel is the only state, and it is handed to every query that
 * createQuery makes; the other methods keep nothing and just join operands with operator or
 * function text. Overloads that take plain Java values wrap them with literal and call the
 * expression form, so each family of overloads ends in one builder call. Collection tests on
 * literal collections are worked out in Java while the query is built, and update, delete and
 * treat calls throw UnsupportedOperationException.
 */
package com.fenvedex.jpa.criteria;

import com.fenvedex.jpa.MetamodelImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.persistence.Tuple;
import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.CompoundSelection;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.SetJoin;
import javax.persistence.criteria.Subquery;

/**
 * Internal implementation of {@link CriteriaBuilder}.
 */
public final class CriteriaBuilderImpl implements CriteriaBuilder {

    // Metamodel used by the created queries.
    final MetamodelImpl m_metamodel;

    /**
     * Creates the criteria builder.
     * 
     * @param metamodel metamodel used by the created queries. 
     */
    public CriteriaBuilderImpl( final MetamodelImpl metamodel ) {
        // Stored as given, with no null check; every query made later by createQuery gets this
        // same instance, so it must be ready before the first query is built.
        m_metamodel = metamodel;
    }    
    
    // ----------------------------------------------------------
    // Query related method
    // ----------------------------------------------------------

    @Override
    public <T> CriteriaQuery<T> createQuery(Class<T> resultClass) {
        // Each call returns a new, independent query object; only the metamodel is shared between
        // the queries this builder makes.
        return new CriteriaQueryImpl<T>(m_metamodel, resultClass);
    }

    @Override
    public CriteriaQuery<Object> createQuery() {
        // An untyped query is just a typed query whose result class is Object, so both share the
        // one constructor path.
        return createQuery(Object.class);
    }

    @Override
    public CriteriaQuery<Tuple> createTupleQuery() {
        // Tuple queries differ from other queries only in the result class handed to createQuery.
        return createQuery(Tuple.class);
    }
    
    @Override
    public <Y> CompoundSelection<Y> construct(Class<Y> resultClass, Selection<?>... selections) {
        // Only construct passes true as the flag; array and tuple pass false, so this flag is what
        // sets a constructor selection apart from the other two compound selections.
        return new CriteriaElement.CompoundSelectionImpl<Y>(resultClass, true, selections);
    }

    @Override
    public CompoundSelection<Object[]> array(Selection<?>... selections) {
        // Object[].class is the result type, so the selected items come back as an array in the
        // order the selections were given.
        return new CriteriaElement.CompoundSelectionImpl<Object[]>(Object[].class, false, selections);
    }

    @Override
    public CompoundSelection<Tuple> tuple(Selection<?>... selections) {
        // Same form as array except for the result class Tuple.
        return new CriteriaElement.CompoundSelectionImpl<Tuple>(Tuple.class, false, selections);
    }

    @Override
    public Order asc(Expression<?> x) {
        // The boolean is the direction: asc passes true and desc passes false, and nothing else
        // differs between the two.
        return new CriteriaQueryImpl.OrderImpl(x, true);
    }

    @Override
    public Order desc(Expression<?> x) {
        return new CriteriaQueryImpl.OrderImpl(x, false);
    }
    
    // ----------------------------------------------------------
    // Methods for building expressions
    // ----------------------------------------------------------

    @Override
    public <T> ParameterExpression<T> parameter(Class<T> paramClass, String name) {
        // The name is passed through as given; a null name is allowed and is what the one-argument
        // overload uses for an unnamed parameter.
        return new Expressions.ParameterExpressionImpl<T>(paramClass, name);
    }

    @Override
    public <T> ParameterExpression<T> parameter(Class<T> paramClass) {
        // A null name marks the parameter as unnamed; callers then refer to it by the returned
        // object rather than by a name.
        return parameter(paramClass, null);
    }

    @Override
    public <T> Expression<T> literal(T value) {
        // Every overload below that takes a plain Java value comes through here to become an
        // expression before being joined to an operator.
        return Expressions.literal(value);
    }

    @Override
    public <T> Expression<T> nullLiteral(Class<T> resultClass) {
        // The explicit type argument gives the null value the type T; resultClass is not passed
        // on, so the Java type of the literal comes from whatever Expressions.literal does with
        // null.
        return Expressions.<T>literal(null);
    }

    
    // ----------------------------------------------------------
    // Equal & Not Equal predicates
    // ----------------------------------------------------------

    @Override
    public Predicate equal(Expression<?> x, Expression<?> y) {
        // The left operand, the operator text and the right operand are passed in that order; the
        // other comparison predicates below are built the same way with their own operator.
        return Expressions.predicate(x, "=", y);
    }

    @Override
    public Predicate equal(Expression<?> x, Object y) {
        // Wrapping y as a literal lets the value form reuse the expression form, so equal(x, 5)
        // ends as predicate(x, "=", literal(5)).
        return equal(x, literal(y));
    }
    
    @Override
    public Predicate notEqual(Expression<?> x, Expression<?> y) {
        // Uses the "<>" operator text rather than "!=".
        return Expressions.predicate(x, "<>", y);
    }

    @Override
    public Predicate notEqual(Expression<?> x, Object y) {
        return notEqual(x, literal(y));
    }

    // ----------------------------------------------------------
    // Comparison (>, >=, <, <=) predicates
    // ----------------------------------------------------------

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThan(Expression<? extends Y> x, Expression<? extends Y> y) {
        // greaterThan and gt build the same predicate; they differ only in the generic bounds the
        // compiler checks, Comparable for this one and Number for gt.
        return Expressions.predicate(x, ">", y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThan(Expression<? extends Y> x, Y y) {
        // The value is wrapped and sent to the expression form, so greaterThan(age, 18) ends as
        // predicate(age, ">", literal(18)).
        return greaterThan(x, literal(y));
    }

    @Override
    public Predicate gt(Expression<? extends Number> x, Expression<? extends Number> y) {
        // Same ">" predicate as greaterThan, for Number operands.
        return Expressions.predicate(x, ">", y);
    }

    @Override
    public Predicate gt(Expression<? extends Number> x, Number y) {
        return gt(x, literal(y));
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(Expression<? extends Y> x,
            Expression<? extends Y> y) {
        // Same pattern as greaterThan with ">=" as the operator.
        return Expressions.predicate(x, ">=", y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(Expression<? extends Y> x, Y y) {
        return greaterThanOrEqualTo(x, literal(y));
    }

    @Override
    public Predicate ge(Expression<? extends Number> x, Expression<? extends Number> y) {
        // Number form of greaterThanOrEqualTo; the predicate built is the same.
        return Expressions.predicate(x, ">=", y);
    }

    @Override
    public Predicate ge(Expression<? extends Number> x, Number y) {
        return ge(x, literal(y));
    }
    
    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThan(Expression<? extends Y> x, Expression<? extends Y> y) {
        // Same pattern as greaterThan with "<" as the operator.
        return Expressions.predicate(x, "<", y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThan(Expression<? extends Y> x, Y y) {
        return lessThan(x, literal(y));
    }

    @Override
    public Predicate lt(Expression<? extends Number> x, Expression<? extends Number> y) {
        // Number form of lessThan; the predicate built is the same.
        return Expressions.predicate(x, "<", y);
    }

    @Override
    public Predicate lt(Expression<? extends Number> x, Number y) {
        return lt(x, literal(y));
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(Expression<? extends Y> x,
            Expression<? extends Y> y) {
        // Same pattern as greaterThan with "<=" as the operator.
        return Expressions.predicate(x, "<=", y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(Expression<? extends Y> x, Y y) {
        return lessThanOrEqualTo(x, literal(y));
    }

    @Override
    public Predicate le(Expression<? extends Number> x, Expression<? extends Number> y) {
        // Number form of lessThanOrEqualTo; the predicate built is the same.
        return Expressions.predicate(x, "<=", y);
    }

    @Override
    public Predicate le(Expression<? extends Number> x, Number y) {
        return le(x, literal(y));
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate between(Expression<? extends Y> v, Expression<? extends Y> x,
            Expression<? extends Y> y) {
        // The tested value v comes first, then the lower bound x and the upper bound y, each
        // separated by its keyword text with spaces; swapping x and y changes the meaning, since
        // between(v, 1, 10) has 1 as the lower bound.
        return Expressions.predicate(v, " BETWEEN ", x, " AND ", y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate between(Expression<? extends Y> v, Y x, Y y) {
        // Both bounds are wrapped as literals before delegating, so between(price, 10, 20) becomes
        // between(price, literal(10), literal(20)).
        return between(v, literal(x), literal(y));
    }
    
    // ----------------------------------------------------------
    // Boolean predicates
    // ----------------------------------------------------------

    @Override
    public Predicate isFalse(Expression<Boolean> x) {
        // Built as the negation of isTrue, so any change to how isTrue wraps its argument also
        // changes this result.
        return isTrue(x).not();
    }

    @Override
    public Predicate isTrue(Expression<Boolean> x) {
        // The Boolean expression itself becomes the predicate, with no comparison to a true
        // literal added.
        return Expressions.predicate(x);
    }

    @Override
    public Predicate isNull(Expression<?> x) {
        // A suffix-only predicate: the operand is followed by the keyword text, with a leading
        // space so it is kept apart from the operand.
        return Expressions.predicate(x, " IS NULL");
    }

    @Override
    public Predicate isNotNull(Expression<?> x) {
        // Same form as isNull with the negated keyword.
        return Expressions.predicate(x, " IS NOT NULL");
    }

    // ----------------------------------------------------------
    // Logical operation predicates
    // ----------------------------------------------------------

    @Override
    public Predicate and(Expression<Boolean> x, Expression<Boolean> y) {
        // The two operands go straight into a logical predicate with the AND operator, with no
        // check for null or empty operands.
        return new Expressions.LogPredicateImpl(Predicate.BooleanOperator.AND, x, y);
    }

    @Override
    public Predicate and(Predicate... restrictions) {
        // With no restrictions, or a null array, the result is conjunction(), an always-true
        // predicate, so an empty AND filters nothing out.
        if(restrictions == null || restrictions.length == 0) {
            return conjunction();
        }
        
        // One or more restrictions are combined under AND in the order given.
        return new Expressions.LogPredicateImpl(Predicate.BooleanOperator.AND, restrictions);
    }

    @Override
    public Predicate conjunction() {
        // Always true: a predicate over the literal true, which is what an empty and() returns.
        return Expressions.predicate(Expressions.literal(true));
    }

    @Override
    public Predicate or(Expression<Boolean> x, Expression<Boolean> y) {
        // Two-operand OR, built the same way as the two-operand and.
        return new Expressions.LogPredicateImpl(Predicate.BooleanOperator.OR, x, y);
    }

    @Override
    public Predicate or(Predicate... restrictions) {
        // With no restrictions, or a null array, the result is disjunction(), an always-false
        // predicate, so an empty OR matches nothing.
        if(restrictions == null || restrictions.length == 0) {
            return disjunction();
        }
        
        // One or more restrictions are combined under OR in the order given.
        return new Expressions.LogPredicateImpl(Predicate.BooleanOperator.OR, restrictions);
    }

    @Override
    public Predicate disjunction() {
        // Always false: a predicate over the literal false, which is what an empty or() returns.
        return Expressions.predicate(Expressions.literal(false));
    }

    @Override
    public Predicate not(Expression<Boolean> restriction) {
        // The restriction is first wrapped as a predicate so any Boolean expression, not just a
        // Predicate, can be negated through Predicate.not.
        return Expressions.predicate(restriction).not();
    }

    // ----------------------------------------------------------
    // Numeric expressions (as +, - four basic arithmetic/modulo functions)
    // ----------------------------------------------------------

    @Override
    public <N extends Number> Expression<N> sum(Expression<? extends N> x, Expression<? extends N> y) {
        // The raw Class cast lets Number.class stand where Class<N> is expected; the result's
        // declared Java type is Number whatever N is, so summing two Integer expressions reports
        // Number.class.
        return Expressions.expression((Class) Number.class, x, "+", y);
    }

    @Override
    public <N extends Number> Expression<N> sum(Expression<? extends N> x, N y) {
        // Right-hand value form: sum(x, 1) becomes sum(x, literal(1)).
        return sum(x, literal(y));
    }

    @Override
    public <N extends Number> Expression<N> sum(N x, Expression<? extends N> y) {
        // Left-hand value form: sum(1, x) becomes sum(literal(1), x), so the operand order is
        // kept.
        return sum(literal(x), y);
    }
    
    @Override
    public <N extends Number> Expression<N> diff(Expression<? extends N> x, Expression<? extends N> y) {
        // Same pattern as sum with "-"; the operand order matters, since diff(a, b) is a minus b.
        return Expressions.expression((Class) Number.class, x, "-", y);
    }

    @Override
    public <N extends Number> Expression<N> diff(Expression<? extends N> x, N y) {
        // Right-hand value form: diff(x, 1) becomes diff(x, literal(1)).
        return diff(x, literal(y));
    }

    @Override
    public <N extends Number> Expression<N> diff(N x, Expression<? extends N> y) {
        // Left-hand value form: diff(10, x) becomes diff(literal(10), x), which is 10 minus x.
        return diff(literal(x), y);
    }

    @Override
    public <N extends Number> Expression<N> prod(Expression<? extends N> x, Expression<? extends N> y) {
        // Same pattern as sum with "*"; the declared Java type is again Number.
        return Expressions.expression((Class) Number.class, x, "*", y);
    }

    @Override
    public <N extends Number> Expression<N> prod(Expression<? extends N> x, N y) {
        return prod(x, literal(y));
    }

    @Override
    public <N extends Number> Expression<N> prod(N x, Expression<? extends N> y) {
        return prod(literal(x), y);
    }
    
    @Override
    public Expression<Number> quot(Expression<? extends Number> x, Expression<? extends Number> y) {
        // No raw cast is needed here because the return type is already Expression<Number>.
        return Expressions.expression(Number.class, x, "/", y);
    }

    @Override
    public Expression<Number> quot(Expression<? extends Number> x, Number y) {
        // Divisor given as a value: quot(x, 2) becomes quot(x, literal(2)).
        return quot(x, literal(y));
    }

    @Override
    public Expression<Number> quot(Number x, Expression<? extends Number> y) {
        // Dividend given as a value: quot(100, x) becomes quot(literal(100), x).
        return quot(literal(x), y);
    }

    @Override
    public Expression<Integer> mod(Expression<Integer> x, Expression<Integer> y) {
        // Modulo is built as a MOD function call rather than as an infix operator, and its result
        // type is Integer.
        return Expressions.function(Integer.class, "MOD", x, y);
    }

    @Override
    public Expression<Integer> mod(Expression<Integer> x, Integer y) {
        // mod(x, 3) becomes mod(x, literal(3)).
        return mod(x, literal(y));
    }

    @Override
    public Expression<Integer> mod(Integer x, Expression<Integer> y) {
        // mod(10, x) becomes mod(literal(10), x), so 10 stays the dividend.
        return mod(literal(x), y);
    }
    
    // ----------------------------------------------------------
    // Numeric expressions (other numeric methods)
    // ----------------------------------------------------------
    
    @Override
    public <N extends Number> Expression<N> neg(Expression<N> x) {
        // The result keeps the operand's own Java type, and the minus sign is passed before the
        // operand with no left operand, which makes it a prefix negation.
        return Expressions.expression((Class) x.getJavaType(), "-", x);
    }
    
    @Override
    public <N extends Number> Expression<N> abs(Expression<N> x) {
        // Keeps the operand's Java type, so abs of a Long expression is declared as Long.
        return Expressions.function(x.getJavaType(), "ABS", x);
    }

    @Override
    public Expression<Double> sqrt(Expression<? extends Number> x) {
        // Always declared as Double, whatever the numeric type of the operand.
        return Expressions.function(Double.class, "SQRT", x);
    }

    // ----------------------------------------------------------
    // Numeric expressions (aggregations)
    // ----------------------------------------------------------

    @Override
    public Expression<Long> count(Expression<?> x) {
        // Declared as Long whatever is counted, so it fits counts past the int range.
        return Expressions.function(Long.class, "COUNT", x);
    }

    @Override
    public Expression<Long> countDistinct(Expression<?> x) {
        // Built from text pieces rather than through function, because DISTINCT has to sit inside
        // the parentheses ahead of the argument.
        return Expressions.expression(Long.class, "COUNT(DISTINCT ", x, ")");
    }

    @Override
    public <N extends Number> Expression<N> sum(Expression<N> x) {
        // This one-argument sum is the aggregate, unlike the two-argument arithmetic sum above; it
        // keeps the operand's Java type.
        return Expressions.function(x.getJavaType(), "SUM", x);
    }

    @Override
    public Expression<Double> sumAsDouble(Expression<Float> x) {
        // Same SUM aggregate as sum(x); only the declared result type Double differs.
        return Expressions.function(Double.class, "SUM", x);
    }

    @Override
    public Expression<Long> sumAsLong(Expression<Integer> x) {
        // Same SUM aggregate; declaring Long allows for totals of Integer values that pass the int
        // range.
        return Expressions.function(Long.class, "SUM", x);
    }

    @Override
    public <N extends Number> Expression<Double> avg(Expression<N> x) {
        // Always declared as Double, whatever the numeric type of the operand.
        return Expressions.function(Double.class, "AVG", x);
    }

    @Override
    public <N extends Number> Expression<N> max(Expression<N> x) {
        return Expressions.function(x.getJavaType(), "MAX", x);
    }
    
    @Override
    public <X extends Comparable<? super X>> Expression<X> greatest(Expression<X> x) {
        // greatest builds the same MAX aggregate as max; it only allows any Comparable operand
        // rather than only Number.
        return Expressions.function(x.getJavaType(), "MAX", x);
    }

    @Override
    public <N extends Number> Expression<N> min(Expression<N> x) {
        return Expressions.function(x.getJavaType(), "MIN", x);
    }
    
    @Override
    public <X extends Comparable<? super X>> Expression<X> least(Expression<X> x) {
        // least builds the same MIN aggregate as min; it only allows any Comparable operand rather
        // than only Number.
        return Expressions.function(x.getJavaType(), "MIN", x);
    }
    
    // ----------------------------------------------------------
    // String expressions
    // ----------------------------------------------------------
    
    @Override
    public Expression<String> concat(Expression<String> x, Expression<String> y) {
        // Two-argument CONCAT; the value overloads below wrap the plain string and come back here.
        return Expressions.function(String.class, "CONCAT", x, y);
    }

    @Override
    public Expression<String> concat(Expression<String> x, String y) {
        // concat(name, "!") becomes concat(name, literal("!")).
        return concat(x, literal(y));
    }

    @Override
    public Expression<String> concat(String x, Expression<String> y) {
        // concat("Mr ", name) becomes concat(literal("Mr "), name), so the literal stays in front.
        return concat(literal(x), y);
    }

    @Override
    public Expression<Integer> length(Expression<String> x) {
        // Declared as Integer.
        return Expressions.function(Integer.class, "LENGTH", x);
    }

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern, Expression<Character> escapeChar) {
        // Pieces run as operand, LIKE, pattern, ESCAPE, escape character; every like overload that
        // has an escape character ends here.
        return Expressions.predicate(x, " LIKE ", pattern, " ESCAPE ", escapeChar);
    }

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern, char escapeChar) {
        // The char is boxed to a Character literal before delegating.
        return like(x, pattern, literal(escapeChar));
    }    

    @Override
    public Predicate like(Expression<String> x, String pattern, Expression<Character> escapeChar) {
        // Only the pattern is wrapped here; the escape expression is passed on unchanged.
        return like(x, literal(pattern), escapeChar);
    }
    
    @Override
    public Predicate like(Expression<String> x, String pattern, char escapeChar) {
        // Goes through two steps: the char is wrapped here, then the String-pattern overload wraps
        // the pattern, ending at the three-expression form.
        return like(x, pattern, literal(escapeChar));
    }    

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern) {
        // Without an escape character the predicate ends right after the pattern.
        return Expressions.predicate(x, " LIKE ", pattern);
    }

    @Override
    public Predicate like(Expression<String> x, String pattern) {
        return like(x, literal(pattern));
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern, Expression<Character> escapeChar) {
        // Mirrors the escaped like form with the NOT LIKE keyword text; every notLike overload
        // with an escape character ends here.
        return Expressions.predicate(x, " NOT LIKE ", pattern, " ESCAPE ", escapeChar);
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern, char escapeChar) {
        // The char is boxed to a Character literal before delegating.
        return notLike(x, pattern, literal(escapeChar));
    }    

    @Override
    public Predicate notLike(Expression<String> x, String pattern, Expression<Character> escapeChar) {
        return notLike(x, literal(pattern), escapeChar);
    }

    @Override
    public Predicate notLike(Expression<String> x, String pattern, char escapeChar) {
        // Wraps the char here, and the String-pattern overload then wraps the pattern, as in the
        // matching like overload.
        return notLike(x, pattern, literal(escapeChar));
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern) {
        return Expressions.predicate(x, " NOT LIKE ", pattern);
    }

    @Override
    public Predicate notLike(Expression<String> x, String pattern) {
        return notLike(x, literal(pattern));
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, Expression<String> pattern, Expression<Integer> from) {
        // The arguments are passed in a different order from the method's: the pattern comes
        // first, then the searched string, then the start position, which matches the LOCATE
        // argument order of the query language; locate(name, "b", 2) becomes LOCATE with literal
        // "b", name, literal 2.
        return Expressions.function(Integer.class, "LOCATE", pattern, x, from);
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, Expression<String> pattern) {
        // Same swap as the three-argument form; with no start position the function gets two
        // arguments.
        return Expressions.function(Integer.class, "LOCATE", pattern, x);
    }   
    
    @Override
    public Expression<Integer> locate(Expression<String> x, String pattern, int from) {
        // Both the pattern and the int start are wrapped as literals; the start is passed as
        // given, with no offset added.
        return locate(x, literal(pattern), literal(from));
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, String pattern) {
        return locate(x, literal(pattern));
    }   

    @Override
    public Expression<String> lower(Expression<String> x) {
        return Expressions.function(String.class, "LOWER", x);
    }

    @Override
    public Expression<String> substring(Expression<String> x, Expression<Integer> from) {
        // From is passed as given, so it follows the query language's own position counting, with
        // no shift from Java's zero-based indexing.
        return Expressions.function(String.class, "SUBSTRING", x, from);
    }

    @Override
    public Expression<String> substring(Expression<String> x, int from) {
        return substring(x, literal(from));
    }

    @Override
    public Expression<String> substring(Expression<String> x, Expression<Integer> from, Expression<Integer> len) {
        // Three-argument form: source string, start position, then length.
        return Expressions.function(String.class, "SUBSTRING", x, from, len);
    }

    @Override
    public Expression<String> substring(Expression<String> x, int from, int len) {
        // Both ints are wrapped as literals, so substring(name, 1, 3) passes literal(1) and
        // literal(3).
        return substring(x, literal(from), literal(len));
    }

    @Override
    public Expression<String> trim(Expression<String> x) {
        // Plain TRIM with no trim character or trim spec given.
        return Expressions.function(String.class, "TRIM", x);
    }

    @Override
    public Expression<String> trim(Expression<Character> t, Expression<String> x) {
        // Built from text pieces because the trim character goes before FROM inside the
        // parentheses, which the plain function form cannot express.
        return Expressions.expression(String.class, "TRIM(", t, " FROM ", x, ")");
    }

    @Override
    public Expression<String> trim(char t, Expression<String> x) {
        return trim(literal(t), x);
    }

    @Override
    public Expression<String> trim(Trimspec ts, Expression<String> x) {
        // The Trimspec value itself is passed as a piece between the opening text and FROM; how
        // that enum value turns into text is left to Expressions.
        return Expressions.expression(String.class, "TRIM(", ts, " FROM ", x, ")");
    }

    @Override
    public Expression<String> trim(Trimspec ts, Expression<Character> t, Expression<String> x) {
        // Pieces run as trim spec, a separating space, trim character, FROM and the source string,
        // all inside the parentheses.
        return Expressions.expression(String.class, "TRIM(", ts, " ", t, " FROM ", x, ")");
    }

    @Override
    public Expression<String> trim(Trimspec ts, char t, Expression<String> x) {
        // The char is wrapped as a Character literal, then the three-argument form builds the
        // expression.
        return trim(ts, literal(t), x);
    }

    @Override
    public Expression<String> upper(Expression<String> x) {
        return Expressions.function(String.class, "UPPER", x);
    }
    
    // ----------------------------------------------------------
    // Temporal expressions
    // ----------------------------------------------------------
    
    @Override
    public Expression<Date> currentDate() {
        // A keyword-only expression with no operands, declared as java.sql.Date.
        return Expressions.expression(Date.class, "CURRENT_DATE");
    }

    @Override
    public Expression<Time> currentTime() {
        // Keyword-only, declared as java.sql.Time.
        return Expressions.expression(Time.class, "CURRENT_TIME");
    }

    @Override
    public Expression<Timestamp> currentTimestamp() {
        // Keyword-only, declared as java.sql.Timestamp.
        return Expressions.expression(Timestamp.class, "CURRENT_TIMESTAMP");
    }

    // ----------------------------------------------------------
    // Collection expressions
    // ----------------------------------------------------------
    
    @Override
    public <C extends Collection<?>> Predicate isEmpty(Expression<C> collection) {
        // A literal collection is tested in Java right away: an empty literal list gives a
        // predicate over literal true, and a non-empty one gives one over literal false, instead
        // of emitting IS EMPTY.
        if(collection instanceof Expressions.LiteralImpl) {
            return Expressions.predicate(literal(((Expressions.LiteralImpl)collection).isEmpty()));            
        }
        // Any collection expression that is not a literal is left for the query to test with IS
        // EMPTY.
        return Expressions.predicate(collection, " IS EMPTY");
    }

    @Override
    public <C extends Collection<?>> Predicate isNotEmpty(Expression<C> collection) {
        if(collection instanceof Expressions.LiteralImpl) {
            // Folds a literal collection the same way as isEmpty, with the result inverted.
            return Expressions.predicate(literal(!((Expressions.LiteralImpl)collection).isEmpty()));            
        }
        return Expressions.predicate(collection, " IS NOT EMPTY");
    }

    @Override
    public <E, C extends Collection<E>> Predicate isMember(Expression<E> elem, Expression<C> collection) {
        // No literal folding here: an element expression against a literal collection still
        // produces MEMBER OF.
        return Expressions.predicate(elem, " MEMBER OF ", collection);
    }

    @Override
    public <E, C extends Collection<E>> Predicate isMember(E elem, Expression<C> collection) {
        if(collection instanceof Expressions.LiteralImpl) {
            // Only the plain-element overloads fold: for a literal collection, contains(elem) runs
            // in Java now, so a literal of [1, 2] with elem 2 gives a predicate over literal true.
            return Expressions.predicate(literal(((Expressions.LiteralImpl)collection).contains(elem)));            
        }
        // For a collection that is not a literal, the element is wrapped and the expression form
        // builds MEMBER OF.
        return isMember(literal(elem), collection);
    }

    @Override
    public <E, C extends Collection<E>> Predicate isNotMember(Expression<E> elem, Expression<C> collection) {
        // Like the expression form of isMember, this does no literal folding.
        return Expressions.predicate(elem, " NOT MEMBER OF ", collection);
    }

    @Override
    public <E, C extends Collection<E>> Predicate isNotMember(E elem, Expression<C> collection) {
        if(collection instanceof Expressions.LiteralImpl) {
            // Folds a literal collection with the contains result inverted.
            return Expressions.predicate(literal(!((Expressions.LiteralImpl)collection).contains(elem)));            
        }
        return isNotMember(literal(elem), collection);
    }

    @Override
    public <C extends Collection<?>> Expression<Integer> size(C collection) {
        // The size is read when this method runs, so the expression holds that int and later
        // changes to the collection do not show up in it.
        return literal(collection.size());
    }
    
    @Override
    public <C extends Collection<?>> Expression<Integer> size(Expression<C> collection) {
        if(collection instanceof Expressions.LiteralImpl) {
            // A literal collection's size is read in Java right away; any other expression goes
            // through the SIZE function.
            return literal(((Expressions.LiteralImpl)collection).size());
        }
        return Expressions.function(Integer.class, "SIZE", collection);
    }
    
    @Override
    public <K, M extends Map<K, ?>> Expression<Set<K>> keys(M map) {
        // keySet() is also a view backed by the map, and the set itself is what gets wrapped.
        return literal(map.keySet());
    }

    @Override
    public <V, M extends Map<?, V>> Expression<Collection<V>> values(M map) {
        // values() returns a view of the map, and that view is what is wrapped as the literal.
        return literal(map.values());
    }    
    
    // ----------------------------------------------------------
    // In Predicate
    // ----------------------------------------------------------

    @Override
    public <T> In<T> in(Expression<? extends T> expression) {
        // The predicate starts with only the tested expression; callers then add the allowed
        // values through the In interface's value methods.
        return new Expressions.InPredicateImpl(expression);        
    }
    
    // ----------------------------------------------------------
    // Exist/All/Any/Some Predicate
    // ----------------------------------------------------------

    @Override
    public Predicate exists(Subquery<?> subquery) {
        // The predicate starts with the opening text, which has no left operand, and the subquery
        // sits between the parentheses.
        return Expressions.predicate("EXISTS(", subquery, ")");
    }

    @Override
    public <Y> Expression<Y> all(Subquery<Y> subquery) {
        // Declared with the subquery's own result type, so the result can be compared against
        // values of that type.
        return Expressions.function(subquery.getResultType(), "ALL", subquery);
    }

    @Override
    public <Y> Expression<Y> any(Subquery<Y> subquery) {
        // Same form as all with the ANY keyword.
        return Expressions.function(subquery.getResultType(), "ANY", subquery);
    }

    @Override
    public <Y> Expression<Y> some(Subquery<Y> subquery) {
        // Same form as all with the SOME keyword.
        return Expressions.function(subquery.getResultType(), "SOME", subquery);
    }

    // ----------------------------------------------------------
    // Case expressions
    // ----------------------------------------------------------

    @Override
    public <R> Case<R> selectCase() {
        // The declared Java type is Object whatever R is; the raw constructor is what lets it be
        // returned as Case<R>.
        return new Expressions.CaseImpl(Object.class);
    }
    
    @Override
    public <C,R> SimpleCase<C, R> selectCase(Expression<? extends C> expression) {
        // The operand being matched is kept, and the declared type is again Object.
        return new Expressions.SimpleCaseImpl(Object.class, expression);      
    }
    
    // ----------------------------------------------------------
    // Coalesce & NullIf expressions
    // ----------------------------------------------------------

    @Override
    public <T> Coalesce<T> coalesce() {
        // Starts an empty coalesce whose values are added later through the Coalesce interface;
        // the declared type is Object.
        return new Expressions.CoalesceImpl(Object.class);
    }

    @Override
    public <Y> Expression<Y> coalesce(Expression<? extends Y> x, Expression<? extends Y> y) {
        // The two-argument form goes straight to a COALESCE function call, declared as Object
        // rather than Y.
        return Expressions.function(Object.class, "COALESCE", x, y);
    }

    @Override
    public <Y> Expression<Y> coalesce(Expression<? extends Y> x, Y y) {
        return coalesce(x, literal(y));
    }

    @Override
    public <Y> Expression<Y> nullif(Expression<Y> x, Expression<?> y) {
        // NULLIF of x and y in that order, declared as Object.
        return Expressions.function(Object.class, "NULLIF", x, y);
    }

    @Override
    public <Y> Expression<Y> nullif(Expression<Y> x, Y y) {
        // nullif(x, 0) becomes nullif(x, literal(0)).
        return nullif(x, literal(y));
    }
    
    // ----------------------------------------------------------
    // Function invocation
    // ----------------------------------------------------------

    @Override
    public <T> Expression<T> function(String name, Class<T> type, Expression<?>... args) {
        // The name and type are passed in the opposite order from this method's parameters; the
        // Object[] cast makes the argument array itself the variable argument list, so each
        // expression becomes its own argument.
        return Expressions.function(type, name, (Object[])args);
    }

    // ----------------------------------------------------------
    // Type conversion methods
    // ----------------------------------------------------------

    @Override
    public Expression<Integer> toInteger(Expression<? extends Number> number) {
        // Only the target type and the operand are passed, with no cast text or function name, so
        // the conversion changes just the declared Java type of the expression.
        return Expressions.expression(Integer.class, number);
    }

    @Override
    public Expression<Long> toLong(Expression<? extends Number> number) {
        // Same as toInteger with Long as the declared type.
        return Expressions.expression(Long.class, number);
    }

    @Override
    public Expression<Float> toFloat(Expression<? extends Number> number) {
        // Same as toInteger with Float as the declared type.
        return Expressions.expression(Float.class, number);
    }

    @Override
    public Expression<Double> toDouble(Expression<? extends Number> number) {
        // Same as toInteger with Double as the declared type.
        return Expressions.expression(Double.class, number);
    }

    @Override
    public Expression<BigInteger> toBigInteger(Expression<? extends Number> number) {
        // Same as toInteger with BigInteger as the declared type.
        return Expressions.expression(BigInteger.class, number);
    }

    @Override
    public Expression<BigDecimal> toBigDecimal(Expression<? extends Number> number) {
        // Same as toInteger with BigDecimal as the declared type.
        return Expressions.expression(BigDecimal.class, number);
    }
    
    @Override
    public Expression<String> toString(Expression<Character> character) {
        // Changes only the declared type, from Character to String.
        return Expressions.expression(String.class, character);
    }
    
    // ----------------------------------------------------------
    // Update/Delete queries and treat (not supported)
    // ----------------------------------------------------------
        
    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <T> CriteriaUpdate<T> createCriteriaUpdate(Class<T> type) {
        throw new UnsupportedOperationException();        
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <T> CriteriaDelete<T> createCriteriaDelete(Class<T> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <X, T, V extends T> Join<X, V> treat(Join<X, T> join, Class<V> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <X, T, E extends T> CollectionJoin<X, E> treat(CollectionJoin<X, T> join, Class<E> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <X, T, E extends T> SetJoin<X, E> treat(SetJoin<X, T> join, Class<E> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <X, T, E extends T> ListJoin<X, E> treat(ListJoin<X, T> join, Class<E> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <X, K, T, V extends T> MapJoin<X, K, V> treat(MapJoin<X, K, T> join, Class<V> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <X, T extends X> Path<T> treat(Path<X> path, Class<T> type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    @Override
    public <X, T extends X> Root<T> treat(Root<X> root, Class<T> type) {
        throw new UnsupportedOperationException();
    }
}
