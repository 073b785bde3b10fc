/*
 * Represents joining one argument plan node with the results of one or more service query nodes,
 * as an inner or left-outer join with an optional join condition, together with the builder that
 * creates it. The builder derives the node's variable sets from the service nodes and the
 * argument. Position variables keep those common to every service node and then add the
 * argument's, while the service side's assured variables count only for inner joins. The node
 * reports the combined service cardinality and the queries to dispatch, and it inherits the
 * argument's sort order only in a narrow case.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.hash.HashCode;
import shadow.com.google.common.google.common.hash.Hashing;

/**
 * A join of the argument node with one or more {@link ServicePlanNode}s.
 */
public class ServiceJoinPlanNode extends AbstractUnaryPlanNode {

    private final List<ServicePlanNode> mServiceNodes;
    private final boolean mLeftOuter;
    private final Expression mJoinCondition;

    ServiceJoinPlanNode(List<ServicePlanNode> theServiceNodes, PlanNode theArg, boolean theIsOuter, Expression theJoinCondition, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
        super(theArg, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mServiceNodes = theServiceNodes;
        mLeftOuter = theIsOuter;
        mJoinCondition = theJoinCondition;
    }

    ServiceJoinPlanNode(ServiceJoinPlanNode toCopy) {
        super(toCopy);
        // The service node list is shared with the source, while a non-null join condition is
        // duplicated through Expression.copy.
        mServiceNodes = toCopy.mServiceNodes;
        mLeftOuter = toCopy.mLeftOuter;
        mJoinCondition = toCopy.mJoinCondition == null ? null : toCopy.mJoinCondition.copy();
    }

    public List<ServicePlanNode> getServiceNodes() {
        return mServiceNodes;
    }

    public List<ServiceQuery> getQueries() {
        // Queries come out in the same order as the service nodes.
        return mServiceNodes.stream().map(ServicePlanNode::getQuery).collect(Collectors.toList());
    }

    public Cardinality getServiceNodesCardinality() {
        // Sums the service cardinalities through Cardinality.add and keeps the least accurate
        // accuracy seen, starting from VERIFIED; with no service nodes the result is zero at
        // VERIFIED.
        double card = 0D;
        Accuracy accuracy = Accuracy.VERIFIED;
        for (PlanNode serviceNode : mServiceNodes) {
            card = Cardinality.add(card, serviceNode.getCardinality().value(), serviceNode.getCardinality().accuracy());
            accuracy = Accuracy.takeLessAccurate(accuracy, serviceNode.getCardinality().accuracy());
        }
        return Cardinality.of(card, accuracy);
    }

    @Override
    public SortType getSortType() {
        // The argument's ordering survives only with exactly one service node, an inner join and a
        // query that reports preservesJoinArgumentOrdering. Two service nodes or a left-outer join
        // give UNSORTED.
        if (mServiceNodes.size() == 1 &&
            !mLeftOuter &&
            mServiceNodes.get(0).getQuery().preservesJoinArgumentOrdering()) {
            return getArg().getSortType();
        }
        else {
            return SortType.UNSORTED;
        }
    }

    public boolean isLeftOuter() {
        return mLeftOuter;
    }

    public Expression getJoinCondition() {
        return mJoinCondition;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.ServiceJoin;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ServiceJoinPlanNode;
    }

    @Override
    public ServiceJoinPlanNode copy() {
        return new ServiceJoinPlanNode(this);
    }

    @Override
    public ServiceJoinPlanNodeBuilder toBuilder() {
        // The chain ends with inherited setters, whose declared return type is not this builder,
        // hence the cast.
        return  (ServiceJoinPlanNodeBuilder) new ServiceJoinPlanNodeBuilder()
                .serviceNodes(mServiceNodes)
                .joinCondition(mJoinCondition)
                .leftOuter(mLeftOuter)
                .arg(getArg())
                .cardinality(getCardinality())
                .cost(getCost());
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (theObj instanceof ServiceJoinPlanNode) {
            ServiceJoinPlanNode aNode = (ServiceJoinPlanNode) theObj;
            // Service nodes are compared as an ordered list, together with the superclass state;
            // the left-outer flag and the join condition are not compared here.
            return mServiceNodes.equals(aNode.getServiceNodes()) && super.equals(aNode);
        }
        else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        // Combines the service node hashes without regard to order. Equal lists hold the same
        // hashes, so equal nodes still hash alike even though equals compares order.
        HashCode serviceNodesHash = Hashing.combineUnordered(mServiceNodes.stream().map(Object::hashCode).map(HashCode::fromInt).collect(Collectors.toList()));
        return Objects.hash(super.hashCode(), serviceNodesHash, getType());
    }

    @Override
    public String toString() {
        return "ServiceJoin(card=" + getCardinality() + ", cost=" + getCost() + ")";
    }

    public static class ServiceJoinPlanNodeBuilder extends AbstractUnaryPlanNodeBuilder<ServiceJoinPlanNode> {

        private List<ServicePlanNode> mServiceNodes;
        private boolean mLeftOuter;
        private Expression mJoinCondition;

        /**
         * Stores the list as given, whereas serviceNode and query replace it with a single-element
         * list.
         */
        public ServiceJoinPlanNodeBuilder serviceNodes(List<ServicePlanNode> theServiceNodes) {
            mServiceNodes = theServiceNodes;
            return this;
        }

        public ServiceJoinPlanNodeBuilder serviceNode(ServicePlanNode theServiceNode) {
            mServiceNodes = List.of(theServiceNode);
            return this;
        }

        public ServiceJoinPlanNodeBuilder leftOuter(boolean theLeftOuter) {
            mLeftOuter = theLeftOuter;
            return this;
        }

        public ServiceJoinPlanNodeBuilder joinCondition(Expression theJoinCondition) {
            mJoinCondition = theJoinCondition;
            return this;
        }

        public ServiceJoinPlanNodeBuilder query(ServiceQuery q) {
            return serviceNode(PlanNodes.serviceOf(q));
        }

        @Override
        protected ServiceJoinPlanNode createNode() {
            // The service node list must be set and non-empty; an empty list fails here with
            // IllegalStateException.
            Preconditions.checkState(!mServiceNodes.isEmpty(), "Service join must have at one service query");

            Iterator<ServicePlanNode> serviceNodes = mServiceNodes.iterator();

            PlanNode first = serviceNodes.next();
            Set<Integer> sVars = Sets.newHashSet(first.getSubjectVars());
            Set<Integer> pVars = Sets.newHashSet(first.getPredicateVars());
            Set<Integer> oVars = Sets.newHashSet(first.getObjectVars());
            Set<Integer> cVars = Sets.newHashSet(first.getContextVars());
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            aAllVars.addAll(first.getAllVars());

            // Position variables are intersected across the service nodes before the argument's
            // are added. Example: service subjects {1,2} and {2,3} with argument subjects {4} give
            // {2,4}.
            while (serviceNodes.hasNext()) {
                PlanNode child = serviceNodes.next();
                sVars.retainAll(child.getSubjectVars());
                pVars.retainAll(child.getPredicateVars());
                oVars.retainAll(child.getObjectVars());
                cVars.retainAll(child.getContextVars());
                aAllVars.addAll(child.getAllVars());
            }

            // All-variables is a plain union over the service nodes and the argument.
            aAllVars.addAll(mArg.getAllVars());
            sVars.addAll(mArg.getSubjectVars());
            pVars.addAll(mArg.getPredicateVars());
            oVars.addAll(mArg.getObjectVars());
            cVars.addAll(mArg.getContextVars());

            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
            aAssuredVars.addAll(mArg.getAssuredVars());

            // If this is not an optional join, then we also get any assured variables of the other side
            if (!mLeftOuter) {
                // The service side adds only the assured variables shared by all its nodes.
                aAssuredVars.addAll(ServiceJoinPlanNode.getAssuredVars(mServiceNodes));
            }

            return new ServiceJoinPlanNode(mServiceNodes, mArg, mLeftOuter, mJoinCondition, mCost, mCardinality,
                                            ImmutableSet.copyOf(sVars),
                                            ImmutableSet.copyOf(pVars),
                                            ImmutableSet.copyOf(oVars),
                                            ImmutableSet.copyOf(cVars),
                                            aAssuredVars.build(),
                                            aAllVars.build());
        }

    }

    /**
     * Intersects the assured sets of all service nodes. The collector starts from a mutable copy
     * of the first node's set and applies retainAll both for each later set and for merging
     * partial results. Example: {1,2,3}, {2,3} and {3,5} give {3}. An empty list fails at get(0).
     */
    public static Set<Integer> getAssuredVars(List<ServicePlanNode> theServiceNodes) {
        return theServiceNodes.stream().map(PlanNode::getAssuredVars).skip(1) // when performing intersection with a collector, you need to take the first element separately
                .collect(() -> new HashSet<>(theServiceNodes.get(0).getAssuredVars()), Set::retainAll, Set::retainAll);
    }

}
