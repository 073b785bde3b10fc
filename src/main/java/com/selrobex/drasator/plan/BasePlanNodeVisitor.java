/*
 * Walks a plan tree in pre-order, calling the defaultVisit hook on each node before descending
 * into its children. A subclass that overrides only defaultVisit therefore sees every reachable
 * node, parents ahead of children, with the one exception noted at ServiceJoinPlanNode. Leaf,
 * data-update and ServicePlanNode nodes stop at defaultVisit. Joins and MinusPlanNode descend left
 * then right through binaryVisit; unions, scopes and n-ary joins go through naryVisit; most
 * single-input operators go through unaryVisit. Overriding a specific visit method replaces both
 * the hook call and the descent for that type, so an override that still wants the children must
 * call the matching helper.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

public class BasePlanNodeVisitor implements PlanNodeVisitor {

    /**
     * Empty by default. Every visit method here reaches it once for its own node, directly or
     * through a helper, so it is the single place for per-node work.
     */
    protected void defaultVisit(PlanNode theNode) {
        // NOP
    }

    protected void binaryVisit(BinaryPlanNode theNode) {
        // Calling the hook first gives pre-order: the node is handled before any node of its left
        // or right subtree.
        defaultVisit(theNode);
        theNode.getLeft().accept(this);
        theNode.getRight().accept(this);
    }

    protected void unaryVisit(UnaryPlanNode theNode) {
        defaultVisit(theNode);
        // A null argument makes the unary node behave as a leaf: only the hook runs.
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
    }

    protected void naryVisit(NaryPlanNode theNode) {
        defaultVisit(theNode);
        for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);
        }
    }

    @Override
    public void visit(PathPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ScanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        binaryVisit(theNode);
    }

    /**
     * Shared by all seven join visits below, so overriding it retargets traversal of every join
     * type together.
     */
    public void visitJoin(JoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(NestedLoopJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(BindJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(BlockBindJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(MergeJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(MaterializedHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(GraceHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(DirectHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        naryVisit(theNode);
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SingletonNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(EmptyNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SortPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ScopeNode theNode) {
        naryVisit(theNode);
    }

    @Override
    public void visit(DistinctPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReducedPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SlicePlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BindPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(BGPIndexPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        naryVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(AddPlanNode theNode) {
        defaultVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(MovePlanNode theNode) {
        defaultVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(ClearPlanNode theNode) {
        defaultVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(CopyPlanNode theNode) {
        defaultVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(CreatePlanNode theNode) {
        defaultVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        defaultVisit(theNode);
        // The sequence itself is handled first, then each update in list order.
        for (UpdatePlanNode aNode : theNode.getUpdates()) {
            aNode.accept(this);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void visit(DeleteDataPlanNode theNode) {
        defaultVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(InsertDataPlanNode theNode) {
        defaultVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(ModifyPlanNode theNode) {
        defaultVisit(theNode);
        // Only the WHERE subtree is descended into after the hook; getWhere must not return null.
        theNode.getWhere().accept(this);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(LoadPlanNode theNode) {
        defaultVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(DescribePlanNode theNode) {
        // A describe node is treated as unary, so its argument is visited when present.
        unaryVisit(theNode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(ServicePlanNode planNode) {
        defaultVisit(planNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(HintNode theNode) {

        unaryVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(ServiceTranslationResultPlanNode theNode) {

        unaryVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(MaterializedSolutionsPlanNode theNode) {

        defaultVisit(theNode);
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {

        // The join's service nodes are visited before the join itself, so defaultVisit sees them
        // ahead of the join node. Then unaryVisit handles the join and its argument.
        theNode.getServiceNodes().forEach(sn -> sn.accept(this));
        unaryVisit(theNode);
    }

    @Override
    public void visit(UnnestPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(AllNodesPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(OpaquePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ValidatePlanNode theNode) {
        defaultVisit(theNode);
    }
}
