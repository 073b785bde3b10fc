/*
 * Rewrites query plans so that each scan whose predicate is the constant owl:sameAs becomes a
 * SameAs reasoning node, unless reasoning is turned off. The Visitor walks joins, scopes and n-ary
 * joins, and before descending into a child it pushes onto mBoundVars the variables of that
 * child's siblings, popping them on the way back up. When a sameAs scan is reached, the stack
 * holds the sibling variables along its path through those node kinds. A subject or object
 * variable found in none of those sets is handed to the new node as the not-joined variable.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.reasoning.blackout.BaseReasoningOptimizingVisitor;
import com.drasator.stark.OWL;

import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Looks for scans with owl:sameAs and replaces them with SameAs nodes.
 */
public class ReplaceSameAsScans extends VisitingPlanNodeOptimizer {

    public static final String NAME = "sameas.scans";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor();
    }

    /**
     * Looks for operators on instance data with owl:sameAs.
     */
    protected static class Visitor extends BaseReasoningOptimizingVisitor {

        /**
         * Stack of variable sets with one entry per pushed sibling or sibling group; isNotJoined
         * scans every entry, so a variable counts as joined if a sibling at any enclosing level
         * uses it. Pushes and pops must stay balanced or sets from one branch would be seen while
         * visiting another.
         */
        protected BufferList<Set<Integer>> mBoundVars = BufferLists.unlimited(16);

        private void push(PlanNode theNode) {
            mBoundVars.add(theNode.getAllVars());
        }

        private void pop(int theCount) {
            mBoundVars.truncate(mBoundVars.size() - theCount);
        }

        /**
         * Visits the left child with the right side's variables pushed, then the right child with
         * the left side's, so a sameAs scan under either side sees what the other side binds.
         */
        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            leftVisit(theNode, aBuilder);
            rightVisit(theNode, aBuilder);
            return aBuilder.build();
        }

        protected void leftVisit(final JoinPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
            push(theOldNode.getRight());
            currentParent(theOldNode);
            // The builder's copy of the child is visited and the rewritten node, read back through
            // getNode(), replaces it in the builder.
            theBuilder.getLeft().accept(this);
            theBuilder.left(getNode());
            resetParent();
            pop(1);
        }

        protected void rightVisit(final JoinPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
            push(theOldNode.getLeft());
            currentParent(theOldNode);
            theBuilder.getRight().accept(this);
            theBuilder.right(getNode());
            resetParent();
            pop(1);
        }

        @Override
        protected PlanNode transform(final ScopeNode theScope) {
            // Children are cleared from the builder and re-added one at a time through join, each
            // after it has been rewritten.
            final ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();
            // Snapshot used to build, for each child, the union of all other children's variables;
            // the filter compares by identity, so only the child itself is left out.
            final ImmutableList<PlanNode> aCopy = ImmutableList.copyOf(theScope.getAllNodes());
            theScope.getAllNodes().stream().map(oldNode -> {
                // One combined set is pushed per child here, which is why pop(1) below balances
                // it.
                mBoundVars.add(aCopy.stream()
                                    .filter(n -> n != oldNode)
                                    .flatMap(n -> n.getAllVars().stream())
                                    .collect(Collectors.toSet()));
                currentParent(oldNode);
                oldNode.accept(this);
                resetParent();
                pop(1);
                return getNode();
            }).forEach(aBuilder::join);
            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final NaryJoinPlanNode theOldNode) {
            final NaryPlanNode.NaryPlanNodeBuilder<?> aBuilder = theOldNode.toBuilder();
            naryVisit(theOldNode, aBuilder);
            return aBuilder.build();
        }

        protected void naryVisit(final NaryJoinPlanNode theOldNode, final NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
            currentParent(theOldNode);
            int i = 0;
            // Rewritten children are collected in visit order and handed to the builder together
            // after the loop.
            final PlanNode[] aMutatedChildren = new PlanNode[theOldNode.getChildNodes().size()];
            for (final PlanNode aChild : theOldNode.getChildNodes()) {
                // Pushes one set per other child, so the number of children minus one entries is
                // popped after the visit.
                pushSiblings(theOldNode, aChild);
                aChild.accept(this);
                aMutatedChildren[i++] = getNode();
                pop(theOldNode.getChildNodes().size() - 1);
            }
            theBuilder.children(new ArrayIterable<>(aMutatedChildren));
            resetParent();
        }

        @Override
        protected PlanNode transform(final ScanNode theNode) {
            // Only a constant predicate equal to owl:sameAs is rewritten; a variable predicate or
            // any other IRI goes to the base transform. E.g. in a join of ?x owl:sameAs ?y with ?y
            // :p ?z, visiting the left scan pushed {y, z}, so ?x is in no set and becomes the
            // not-joined variable.
            if (!isReasoningOff()
                    && theNode.getPredicate().isConstant()
                    && theNode.getPredicate().getValue().value().equals(OWL.SAMEAS)) {
                return SameAsPlanNode.create(theNode.getSubject(),
                                             theNode.getObject(),
                                             determineNotJoined(theNode.getSubject(), theNode.getObject()));
            }
            else {
                return super.transform(theNode);
            }
        }

        /**
         * Prefers the subject: returns its variable id if it is unjoined, otherwise the object's
         * if that is unjoined, otherwise -1 when both are joined or constant.
         */
        private int determineNotJoined(final QueryTerm theVar1, final QueryTerm theVar2) {
            return isNotJoined(theVar1) ? theVar1.getName() : (isNotJoined(theVar2) ? theVar2.getName() : -1);
        }

        private boolean isNotJoined(final QueryTerm theVar) {
            if (theVar.isConstant()) {
                return false;
            }
            for (final Set<Integer> aBoundVars : mBoundVars) {
                if (aBoundVars.contains(theVar.getName())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            return ReuseDecisionFunctions.NEVER_REUSE;
        }

        private void pushSiblings(NaryJoinPlanNode theOldNode, PlanNode theIgnoreNode) {
            theOldNode.getChildNodes().stream().filter(aChild -> aChild != theIgnoreNode).forEach(this::push);
        }
    }
}
