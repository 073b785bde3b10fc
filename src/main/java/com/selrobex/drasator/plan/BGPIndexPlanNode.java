/*
 * A plan node that stands in the plan for a normalized sub-plan matched by an index, paired with
 * the signature it was matched under. Its cost, cardinality and variable sets come from the
 * caller, while its sort order is read live from the wrapped plan. The copy constructor rebuilds
 * it from getters, so the copy holds the same normalized node and signature objects.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.index.Signature;
import com.selrobex.drasator.plan.optimizer.NormalizedPlanNode;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public final class BGPIndexPlanNode extends AbstractPlanNode {
    private final NormalizedPlanNode mNormalizedPlanNode;
    private final Signature mSignature;


    public BGPIndexPlanNode(final double theCost,
                              final Cardinality theCardinality,
                              final ImmutableSet<Integer> theSubjVars,
                              final ImmutableSet<Integer> thePredVars,
                              final ImmutableSet<Integer> theObjVars,
                              final ImmutableSet<Integer> theContextVars,
                              final ImmutableSet<Integer> theAssuredVars,
                              final ImmutableSet<Integer> theAllVars,
                              final NormalizedPlanNode theNormalizedPlanNode,
                              Signature theSignature) {
        // The variable sets are stored as given; nothing here checks that they agree with the
        // wrapped normalized plan.
        super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mNormalizedPlanNode = theNormalizedPlanNode;
        mSignature = theSignature;
    }

    public BGPIndexPlanNode(BGPIndexPlanNode bgpIndexNode) {
        // Every field is read back through its getter, so the copy keeps the same cost, estimate
        // and variable sets as the source.
        this(bgpIndexNode.getCost(), bgpIndexNode.getCardinality(), bgpIndexNode.getSubjectVars(), bgpIndexNode.getPredicateVars(),
                bgpIndexNode.getObjectVars(), bgpIndexNode.getContextVars(), bgpIndexNode.getAssuredVars(), bgpIndexNode.getAllVars(), bgpIndexNode.getNormalizedPlanNode(), bgpIndexNode.getSignature());
    }

    public NormalizedPlanNode getNormalizedPlanNode() {
        return mNormalizedPlanNode;
    }

    public Signature getSignature() {
        return mSignature;
    }

    @Override
    public SortType getSortType() {
        // Sort order is taken from the plan inside the normalized node on each call rather than
        // stored, so it follows that plan.
        return mNormalizedPlanNode.getPlanNode().getSortType();
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.BGPIndex;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public PlanNodeBuilder toBuilder() {
        return null;
    }

    @Override
    public PlanNode copy() {
        return new BGPIndexPlanNode(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        // Equality is limited to other nodes of this type.
        return theObj instanceof BGPIndexPlanNode;
    }

    @Override
    public String toString() {
        // Only the normalized node is printed; cost, cardinality and signature do not appear.
        return "BGPIndexPlanNode(" + mNormalizedPlanNode + ")";
    }
}
