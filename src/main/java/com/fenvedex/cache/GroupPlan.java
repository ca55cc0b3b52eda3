/*
 * Plan operator for grouping and aggregation: its iterator is a GroupingIterator over the child's
 * rows, which groups them by the group-by expression, or treats all rows as one group when there
 * is none, computes the aggregates and keeps only groups passing the having condition. It also
 * describes the step for explain, logging and toString.
 */
package com.fenvedex.cache;

public class GroupPlan extends PlanOperator {
    static final Object[] EMPTY = new Object[0];

    final SelectNode groupBy;
    final SelectNode having;
    final ObjectArrayList aggregates; // contains only AggregateNode objects

    public GroupPlan(PlanNode node, SelectNode groupBy, SelectNode having, ObjectArrayList aggregates) {
        super(node);
        this.groupBy = groupBy;
        this.having = having;
        this.aggregates = aggregates;
        // Grouping raises the inherited cost by a factor of 1.8.
        cost *= 1.8;
    }

    public void prepare(VariableResolver resolver, MemberBits useContainerInverse) {
        super.prepare(resolver, useContainerInverse);
        child.prepare(resolver, useContainerInverse);
    }

    public int matchIndexHints(QueryUnit[] hintRegs, boolean[] hintAsc, int hintLen, IndexHintSet inEq) {
        return -1;
    }

    public QueryIterator createIterator(boolean forUpdate) {
        // The child is read with forUpdate false whatever this call asks.
        return new GroupingIterator(child.createIterator(false), groupBy, having, aggregates);
    }

    public Explanation explain(Explanation parent) {
        final Explanation step = super.explain(parent);
        ObjectArrayList lines = new ObjectArrayList(5);
        if (groupBy != null) {
            lines.add("Group the results of step " + step.getStep() + " by:");
            lines.add("  " + groupBy.getExpressionText());
            if (having != null) {
                lines.add("retaining only groups that satisfy:");
                lines.add("  " + having);
            }
            if ((aggregates != null) && !aggregates.isEmpty()) {
                lines.add("aggregating:");
                lines.add("  " + aggregates.join());
            }
        }
        else {
            // Without a group-by, having is not described and aggregates must be non-null, since
            // join is called on it directly.
            lines.add("Evaluate aggregate expressions:");
            lines.add("  " + aggregates.join());
        }
        return describeStep(parent, step, "Group results", lines.toStringArray());
    }

    public LogNode toLogNode(boolean showOptimizations) {
        LogNode log = new LogNode(planName());
        addAttributes(log);
        if (groupBy != null)
            log.add("group", groupBy);
        if (having != null)
            log.add("having", having);
        if (showOptimizations)
            log.add(child.toLogNode(true));
        return log;
    }

    /**
     * Package-private and overridable, so a subclass can give its log node another name.
     */
    String planName() {
        return "groupPlan";
    }

    /**
     * For example, group key x with a having condition gives having(group([x],child),condition).
     */
    public String toString() {
        StringBuilder builder = new StringBuilder(64);
        if (having != null)
            builder.append("having(");
        builder.append("group(");
        if (groupBy != null)
            builder.append("[").append(groupBy.getExpressionText()).append("],");
        builder.append(child).append(')');
        if (having != null)
            builder.append(',').append(having.getNode()).append(')');
        return builder.toString();
    }
}
