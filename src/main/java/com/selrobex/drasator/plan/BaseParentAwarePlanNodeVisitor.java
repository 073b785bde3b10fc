/*
 * Walks a plan tree depth first, doing nothing at leaf and update-operation nodes. For every node
 * with children, it wraps the child visits in a currentParent(node) call before and a
 * resetParent() call after, both inherited from ParentAwarePlanNodeVisitor. Joins and
 * MinusPlanNode go through binaryVisit, unions and n-ary joins through naryVisit, and most
 * single-input operators through unaryVisit. A child that has children of its own makes its own
 * currentParent/resetParent pair inside the outer pair, so the calls nest in tree order.
 * Subclasses override single visit methods and call these helpers to keep descending.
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
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

public class BaseParentAwarePlanNodeVisitor extends ParentAwarePlanNodeVisitor {

    /**
     * Visit the children of the binary node with {@code theNode} as the parent
     */
    protected void binaryVisit(BinaryPlanNode theNode) {
        // The parent is set before either child is visited, and left is visited before right.
        // Neither child is null-checked, so a binary node must have both.
        currentParent(theNode);
        theNode.getLeft().accept(this);
        theNode.getRight().accept(this);
        // Runs only after both children return normally; an exception from a child's accept leaves
        // it uncalled, since there is no finally block.
        resetParent();
    }

    /**
     * Visit the children of the unary node with {@code theNode} as the parent
     */
    protected void unaryVisit(UnaryPlanNode theNode) {
        currentParent(theNode);
        // A unary node without an argument still gets its currentParent/resetParent pair, with
        // nothing visited in between.
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
        resetParent();
    }

    /**
     * Visit the children of the nary node with {@code theNode} as the parent
     */
    protected void naryVisit(NaryPlanNode theNode) {

        currentParent(theNode);
        // Children are visited in the order getChildNodes returns them; an empty list yields only
        // the set and reset calls.
        for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);
        }
        resetParent();
    }

    @Override
    public void visit(PathPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(ScanNode theNode) {

        // NOP
    }

    /**
     * All seven join types in this class route here, so overriding this one method changes
     * traversal for every join at once. By default a join is treated as a plain binary node.
     */
    protected void visitJoin(JoinPlanNode theNode) {

        binaryVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(NestedLoopJoinPlanNode theNode) {
        visitJoin(theNode);
    };

    @Override
    public void visit(BindJoinPlanNode theNode) {
        visitJoin(theNode);
    };

    @Override
    public void visit(BlockBindJoinPlanNode theNode) {
        visitJoin(theNode);
    };

    @Override
    public void visit(MergeJoinPlanNode theNode) {
        visitJoin(theNode);
    };

    @Override
    public void visit(DirectHashJoinPlanNode theNode) {
        visitJoin(theNode);
    };

    @Override
    public void visit(MaterializedHashJoinPlanNode theNode) {
        visitJoin(theNode);
    };

    @Override
    public void visit(GraceHashJoinPlanNode theNode) {
        visitJoin(theNode);
    };

    @Override
    public void visit(UnionPlanNode theNode) {
        naryVisit(theNode);
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(SingletonNode theNode) {

        // NOP
    }

    @Override
    public void visit(EmptyNode theNode) {

        // NOP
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
        // Unlike the other container nodes, a scope makes no currentParent/resetParent pair for
        // itself. The nodes from getAllNodes are visited directly.
        for (PlanNode aNode : theNode.getAllNodes()) {
            aNode.accept(this);
        }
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

        // NOP
    }

    @Override
    public void visit(BGPIndexPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        naryVisit(theNode);
    }

    @Override
    public void visit(DescribePlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(AddPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(ClearPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(MovePlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(CopyPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(CreatePlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(LoadPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(InsertDataPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(DeleteDataPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(ModifyPlanNode theNode) {
        currentParent(theNode);
        // Only the WHERE subtree is descended into, with the modify node as its parent; getWhere
        // is not null-checked, so it must be present.
        theNode.getWhere().accept(this);
        resetParent();
    }

    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        currentParent(theNode);
        // Updates are visited in list order with the sequence as parent. A ModifyPlanNode among
        // them then sets itself as parent for its own WHERE subtree.
        for (PlanNode aNode : theNode.getUpdates()) {
            aNode.accept(this);
        }
        resetParent();
    }

    @Override
    public void visit(ServicePlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(HintNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ServiceTranslationResultPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(MaterializedSolutionsPlanNode theNode) {

        // NOP
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        // Only the join's argument is visited, through unaryVisit.
        unaryVisit(theNode);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(UnnestPlanNode node) {
        unaryVisit(node);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(AllNodesPlanNode node) {

        // NOP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(ValidatePlanNode theNode) {
        // NOP
    }

}
