/*
 * Undoes scope collapsing: every ScopeNode in a plan is replaced by a left-deep chain of binary
 * joins over its members. Every other node is either returned unchanged or rebuilt with its
 * children expanded. expand(PlanNode) runs a fresh Visitor on one node and returns the node the
 * visitor stored. Each visit method recurses by calling expand again on its children, so each
 * level uses its own Visitor and no state is shared between levels. Leaves, service nodes,
 * materialized solutions, validate nodes and update operations other than modify and update
 * sequences are not descended into. asOptimizer wraps the same rewrite as a named optimizer step.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.AllNodesPlanNode;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraceHashJoinPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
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

import java.util.stream.Collectors;

/**
 * Turn all {@link com.selrobex.drasator.plan.ScopeNode}s in the plan into an equivalent
 * collection of {@link JoinPlanNode}s.
 */
public final class ScopeExpand {

    /**
     * Visit methods return nothing, so the result is read from the visitor's mNode after accept
     * has dispatched to the matching visit method.
     */
    public static PlanNode expand(PlanNode theNode) {
        Visitor v = new Visitor();
        theNode.accept(v);

        return v.mNode;
    }

    public static PlanNodeOptimizer asOptimizer() {
        // Adapts expand to the optimizer interface: the plan var info and the cached active
        // graph's query dataset are passed through from the context unchanged, together with the
        // rewritten plan.
        return new PlanNodeOptimizer() {
            @Override
            public OptimizationResult optimize(PlanNode theNode, OptimizationContext theOptimizationContext) throws DrasatorException {
                return new OptimizationResult(ScopeExpand.expand(theNode),
                        theOptimizationContext.getPlanVarInfo(),
                        theOptimizationContext.getCachedActiveGraph().getQueryDataset(),
                        true);
            }

            @Override
            public String name() {
                return "scopes.expand";
            }

            @Override
            public boolean needsUpToDateCosts() {
                // The rewrite uses no cost to make decisions, so it reports that it does not need
                // costs to be up to date.
                return false;
            }
        };
    }



    /**
     * Members are expanded and folded from left to right. A scope holding A, B and C becomes
     * join(join(A', B'), C'), where each primed node is that member after its own expansion. A
     * scope with one member yields just that member's expansion, with no join.
     */
    private static PlanNode expand(ScopeNode theNode) {
        PlanNode aRoot = null;

        for (PlanNode aNode : theNode.getAllNodes()) {
            // aNode has static type PlanNode, so this calls the public expand, which dispatches
            // through a visitor; a member that is itself a ScopeNode is therefore expanded as
            // well.
            final PlanNode aExpandedNode = ScopeExpand.expand(aNode);
            aRoot = aRoot == null ? aExpandedNode : PlanNodes.join(aRoot, aExpandedNode);
        }

        // Without this check, a scope with no members would return null, because the loop never
        // runs. The singleton gives the parent builder a real node instead.
        if (aRoot == null) {
            // if no nodes inside the scope we have a singleton
            aRoot = PlanNodes.singleton();
        }

        return aRoot;
    }

    /**
     * Holds the outcome of one visit in mNode. One instance is created per expand call and is used
     * for a single node.
     */
    private static class Visitor implements PlanNodeVisitor {

        /**
         * The field has no access modifier, so the enclosing expand method can read it directly.
         */
        PlanNode mNode;

        @Override
        public void visit(ScanNode theNode) {
            // Leaf nodes have no children that could hold a scope, so they are returned unchanged.
            mNode = theNode;
        }

        /**
         * Not an override; the seven binary join visits share it. The join is rebuilt through its
         * own builder, and each side is expanded separately, so scopes on either side become join
         * chains below this join.
         */
        public void visitJoin(JoinPlanNode theNode) {
            mNode = theNode.toBuilder()
                    .left(ScopeExpand.expand(theNode.getLeft()))
                    .right(ScopeExpand.expand(theNode.getRight()))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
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
        public void visit(BlockBindJoinPlanNode theNode) { visitJoin(theNode); }

        @Override
        public void visit(MergeJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(MaterializedHashJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(DirectHashJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(GraceHashJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(NaryJoinPlanNode theNode) {
            // The array is sized from getArity and filled in the order getChildNodes returns the
            // children, so each expanded child keeps its position.
            PlanNode[] aExpandedChildren = new PlanNode[theNode.getArity()];

            int i = 0;
            for (PlanNode aChild : theNode.getChildNodes()) {
                aExpandedChildren[i++] = ScopeExpand.expand(aChild);
            }

            mNode = theNode.toBuilder()
                           .children(aExpandedChildren)
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(DescribePlanNode theNode) {
            // Describe, group, filter, order, sort, reasoning, distinct, reduced, slice,
            // projection and bind nodes follow one pattern: the argument is expanded, and
            // cardinality and cost are copied onto the rebuilt node.
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(ServicePlanNode theNode) {
            // Service nodes are kept as they are, and their contents are not expanded.
            mNode = theNode;
        }

        @Override
        public void visit(GroupPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(UnionPlanNode theNode) {
            // Each union branch is expanded on its own, so scopes in different branches are never
            // joined with each other.
            mNode = theNode.toBuilder()
                           .children(theNode.getChildNodes().stream()
                                            .map(ScopeExpand::expand)
                                            .collect(Collectors.toList()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(MinusPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .left(ScopeExpand.expand(theNode.getLeft()))
                           .right(ScopeExpand.expand(theNode.getRight()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(PathPlanNode theNode) {
            // Only the path is replaced here; cardinality and cost are not set on the builder.
            mNode = theNode.toBuilder()
                           .path(ScopeExpand.expand(theNode.getPath()))
                           .build();
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
            // The evaluation info, including any start nodes it carries, is left untouched; only
            // the path is expanded.
            mNode = theNode.toBuilder()
                           .path(ScopeExpand.expand(theNode.getPath()))
                           .build();
        }

        @Override
        public void visit(SingletonNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(AllNodesPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(EmptyNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(ValuesPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(OrderPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(SortPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(ScopeNode theNode) {
            // theNode has static type ScopeNode here, so this call resolves to the private
            // overload that builds the join chain, not back into a new visitor.
            mNode = ScopeExpand.expand(theNode);
        }

        @Override
        public void visit(ReasoningPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(DistinctPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(ReducedPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(SlicePlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(BindPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(BGPIndexPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(AddPlanNode theNode) {
            // Update operations that carry no where pattern are kept unchanged; the same applies
            // to the create, copy, clear, move, load, insert data and delete data visits below.
            mNode = theNode;
        }

        @Override
        public void visit(UpdateSequencePlanNode theNode) {
            // Each update is expanded through the public expand and cast back to UpdatePlanNode.
            // The cast throws ClassCastException if an expansion returns some other kind of node.
            mNode = theNode.toBuilder()
                           .updates(theNode.getUpdates().stream()
                                    .map(n -> (UpdatePlanNode) ScopeExpand.expand(n))
                                    .collect(Collectors.toList()))
                           .build();
        }

        @Override
        public void visit(CreatePlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(CopyPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(ClearPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(MovePlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(LoadPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            // Only the where pattern is expanded, and cardinality and cost are copied.
            mNode = theNode.toBuilder()
                           .where(ScopeExpand.expand(theNode.getWhere()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(InsertDataPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(DeleteDataPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(HintNode theNode) {
            // Hint, service translation result, service join and unnest nodes get only their
            // argument expanded; cardinality and cost are not set on their builders.
            mNode = theNode.toBuilder().arg(ScopeExpand.expand(theNode.getArg())).build();
        }

        @Override
        public void visit(ServiceTranslationResultPlanNode theNode) {
            mNode = theNode.toBuilder()
                    .arg(ScopeExpand.expand(theNode.getArg()))
                    .build();
        }

        @Override
        public void visit(MaterializedSolutionsPlanNode theNode) {
            // A materialized solutions node is returned unchanged, like the leaves, without
            // descending into it.
            mNode = theNode;
        }

        @Override
        public void visit(ServiceJoinPlanNode theNode) {
            mNode = theNode.toBuilder()
                    .arg(ScopeExpand.expand(theNode.getArg()))
                    .build();
        }

        @Override
        public void visit(UnnestPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .build();
        }

        @Override
        public void visit(ValidatePlanNode theNode) {
            // Validate nodes are returned unchanged and are not descended into.
            mNode = theNode;
        }
    }
}
