/*
 * Describes a grouping step over a single argument plan. The node stores its group variables and a
 * map from output variable to aggregate, and takes its cost, cardinality and variable sets from
 * the builder. The nested builder collects group variables and aggregates in mutable collections.
 * Its createNode works out which variables are assured and which are produced, then freezes
 * everything into immutable copies. toBuilder goes the other way and seeds a fresh builder from an
 * existing node, so a node can be edited by copying it.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.util.BindNodeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

final class GroupPlanNodeImpl extends AbstractUnaryPlanNode implements GroupPlanNode {

    /**
     * the variables by which results should be grouped
     */
    private final ImmutableSet<Integer> mGroupVars;

    /**
     * the aggregate operations performed on the results
     */
    private final ImmutableMap<Integer, Aggregate> mAggregates;

    /**
     * Create a new {@link GroupPlanNode}
     */
    GroupPlanNodeImpl(final PlanNode theArg, final ImmutableSet<Integer> theGroupVars,
                      final ImmutableMap<Integer, Aggregate> theAggs, final double theCost, final Cardinality theCardinality,
                      final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars,
                      final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
        super(theArg, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

        mGroupVars = theGroupVars;
        mAggregates = theAggs;
    }

    private GroupPlanNodeImpl(final GroupPlanNodeImpl theNode) {
        super(theNode);

        mGroupVars = theNode.mGroupVars;
        // The group variables are shared with the source node, but the aggregates go through
        // Copyables.copy.
        mAggregates = Copyables.copy(theNode.mAggregates);
    }

    /** {@inheritDoc} */
    @Override
    public SortType getSortType() {
        // without a group by there is a single result row (unless the results are eliminated by a having clause).
        // This row can be associated with any variable (or having clause) so we can assume that we are sorted by
        // the first of them.
        if (mGroupVars.isEmpty()) {
            // ImmutableMap iterates in insertion order, so the first aggregate added is used. For
            // example, aggregates {5: count, 7: sum} with no group variables give SortType.by(5).
            return mAggregates.isEmpty() ? SortType.UNSORTED : SortType.by(mAggregates.keySet().iterator().next());
        }

        // the result will be sorted according to the group by and they will map to the underlying argument.
        return getArg().getSortType().intersect(mGroupVars);
    }

    /** {@inheritDoc} */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Group;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Each part is written with a leading space where needed, and trim() strips the one left
        // over when there are no group variables. For example, with none the output is
        // "Group(aggregates=[...] card=... cost=...)".
        StringBuilder aArgs = new StringBuilder();

        if (!Iterables.isEmpty(mGroupVars)) {
            aArgs.append("by=[").append(Joiner.on(", ").join(mGroupVars)).append("]");
        }

        if (!mAggregates.isEmpty()) {
            aArgs.append(" aggregates=[").append(Joiner.on(", ").withKeyValueSeparator(" as ").join(mAggregates)).append("]");
        }

        aArgs.append(" card=").append(getCardinality());
        aArgs.append(" cost=").append(getCost());

        return "Group(" + aArgs.toString().trim() + ")";
    }

    /** {@inheritDoc} */
    @Override
    public ImmutableSet<Integer> getGroupVars() {
        return mGroupVars;
    }

    /** {@inheritDoc} */
    @Override
    public ImmutableMap<Integer, Aggregate> getAggregates() {
        return mAggregates;
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public GroupPlanNode.GroupPlanNodeBuilder toBuilder() {
        // withAggregates turns the node's ImmutableMap into a new HashMap, so later withAggregate
        // calls on this builder do not touch the node.
        return new GroupPlanNodeBuilderImpl()
                .cost(mCost)
                .cardinality(mCardinality)
                .arg(getArg())
                .by(mGroupVars)
                .withAggregates(mAggregates);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof GroupPlanNodeImpl;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        } else if (theObj == this) {
            return true;
        } else if (theObj instanceof GroupPlanNode) {
            GroupPlanNode aNode = (GroupPlanNode) theObj;

            return mGroupVars.equals(aNode.getGroupVars())
                && mAggregates.equals(aNode.getAggregates())
                && super.equals(aNode);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Only the type, group variables and aggregates feed the hash. All of them are also
        // compared in equals, so equal nodes hash alike.
        return Objects.hashCode(PlanNodeType.Group, mGroupVars, mAggregates);
    }

    @Override
    public GroupPlanNode copy() {
        return new GroupPlanNodeImpl(this);
    }

    static final class GroupPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<GroupPlanNode> implements GroupPlanNode.GroupPlanNodeBuilder {
        /**
         * Starts as a list, so addGroupBy can record the same variable twice. getGroupVars and
         * createNode collapse this through ImmutableSet.copyOf, so addGroupBy(3) twice yields {3}.
         */
        private Collection<Integer> mGroupVars = Lists.newArrayListWithCapacity(1);
        private Map<Integer, Aggregate> mAggregates = Maps.newHashMapWithExpectedSize(2);

        @Override
        public ImmutableMap<Integer, Aggregate> getAggregates() {
            return ImmutableMap.copyOf(mAggregates);
        }

        @Override
        public ImmutableSet<Integer> getGroupVars() {
            return ImmutableSet.copyOf(mGroupVars);
        }

        @Override
        public GroupPlanNode.GroupPlanNodeBuilder by(final Collection<Integer> theGroupVars) {
            // Replaces any variables added earlier, and duplicates in the argument collapse in the
            // HashSet.
            mGroupVars = Sets.newHashSet(theGroupVars);
            return this;
        }

        @Override
        public GroupPlanNode.GroupPlanNodeBuilder addGroupBy(final int theVar) {
            mGroupVars.add(theVar);
            return this;
        }

        @Override
        public boolean isAggregatedVar(final int theVar) {
            return mAggregates.keySet().contains(theVar);
        }

        @Override
        public boolean isGroupedBy(final int theVar) {
            return mGroupVars.contains(theVar);
        }

        @Override
        public GroupPlanNode.GroupPlanNodeBuilder withAggregates(final Map<Integer, Aggregate> theAggregates) {
            // An ImmutableMap is copied into a HashMap so that withAggregate can still put into
            // it. Any other map is held as given, so later withAggregate calls write into the
            // caller's map.
            mAggregates = theAggregates instanceof ImmutableMap
                    ? Maps.newHashMap(theAggregates)
                    : theAggregates;

            return this;
        }

        @Override
        public GroupPlanNode.GroupPlanNodeBuilder withAggregate(final Integer theVar, final Aggregate theAgg) {
            mAggregates.put(theVar, theAgg);
            return this;
        }

        @Override
        protected GroupPlanNode createNode() {
            // arg must be set before this runs. A group variable is assured only if the argument
            // assures it. For example, grouping by {1,2} when the argument assures {1} starts the
            // assured set as {1}.
            ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
            aAssured.addAll(Iterables.filter(mGroupVars, mArg.getAssuredVars()::contains));
            Map<Integer, Expression> bindings = new HashMap<>(mAggregates);
            // The aggregates are passed as bindings, so BindNodeUtils may add aggregate output
            // variables to the assured set based on the argument's variable info.
            BindNodeUtils.addAssuredBoundVars(SimpleVarInfos.fromPlanNode(mArg), bindings, aAssured);
            // The subject, predicate, object and context sets are empty. All variables are the
            // group variables followed by the aggregate keys, so group-by {1,2} with an aggregate
            // on 5 gives {1,2,5}.
            return new GroupPlanNodeImpl(mArg,
                ImmutableSet.copyOf(mGroupVars),
                ImmutableMap.copyOf(mAggregates),
                mCost,
                mCardinality,
                ImmutableSet.of(),
                ImmutableSet.of(),
                ImmutableSet.of(),
                ImmutableSet.of(),
                aAssured.build(),
                Stream.concat(mGroupVars.stream(), mAggregates.keySet().stream()).collect(ImmutableSet.toImmutableSet()));
        }

        @Override
        public GroupPlanNode.GroupPlanNodeBuilder arg(final PlanNode theNode) {
            // The superclass returns its own builder type, and the cast keeps the chain typed as a
            // group builder.
            return (GroupPlanNode.GroupPlanNodeBuilder) super.arg(theNode);
        }

        @Override
        public GroupPlanNode.GroupPlanNodeBuilder cost(final double theCost) {
            return (GroupPlanNode.GroupPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        public GroupPlanNode.GroupPlanNodeBuilder cardinality(final Cardinality theCardinality) {
            return (GroupPlanNodeBuilder) super.cardinality(theCardinality);
        }

    }
}
