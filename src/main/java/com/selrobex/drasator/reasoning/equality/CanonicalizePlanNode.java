/*
 * Wraps a plan node whose core, once any node or scope wrapper is removed, is a BindingPlanNode,
 * and marks its variables for canonical rewriting, except for a set of ignored variable ids. The
 * node's query terms are the argument's variables minus the ignored ones. Its variable groupings
 * and sort type are taken directly from the argument. Nodes are made through the static create
 * methods, which fill a Builder. When the plan is executed, translate turns the node into a
 * CanonicalizeOperator that carries the same ignore set, and costing is handed to ReasoningCosts.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.reasoning.blackout.ReasoningCosts;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 *
* <p>Performs the canonical rewrites on the input {@link BindingPlanNode}. Everything defaults to the input.</p>
 */
class CanonicalizePlanNode extends AbstractReasoningPlanNode {

    /**
     * Variables identifiers which should not be rewritten, even if they're subject to SameAs
     */
    private final ImmutableSet<Integer> mIgnoreVars;

    /**
     * The terms are computed by getTerms inside the super call, so they are built before the
     * argument check runs. Cost and cardinality are passed in rather than derived, so a copy keeps
     * the estimates of the node it came from.
     */
    private CanonicalizePlanNode(PlanNode theArg, final ImmutableSet<Integer> theIgnoreVars, final double theCost, final Cardinality theCardinality) {
        super(theArg, getTerms(theArg.getAllVars(), theIgnoreVars), ReasoningOperatorType.Canonicalize,
              theCost,
              theCardinality,
              theArg.getSubjectVars(),
              theArg.getPredicateVars(),
              theArg.getObjectVars(),
              theArg.getContextVars(),
              theArg.getAssuredVars(),
              theArg.getAllVars());

        // Throws IllegalArgumentException when the unwrapped argument is not a binding node, for
        // example a join, so the node can only sit over a single binding pattern.
        Preconditions.checkArgument(PlanNodes.nodeOrScopeUnwrapped(theArg) instanceof BindingPlanNode, "Invalid plan node argument: %s", theArg);

        mIgnoreVars = theIgnoreVars;
    }

    /**
     * Keeps the iteration order of the argument's variables and drops only the ignored ones. For
     * example, all vars {1, 2, 3} with ignore {2} gives [?1, ?3], and an empty ignore set gives
     * every variable.
     */
    private static ImmutableList<QueryTerm> getTerms(final ImmutableSet<Integer> theAllVars,
                                                     final ImmutableSet<Integer> theIgnoreVars) {
        ImmutableList.Builder<QueryTerm> aTerms = ImmutableList.builder();

        for (Integer aVar : theAllVars) {
            if (!theIgnoreVars.contains(aVar)) {
                aTerms.add(Expressions.variable(aVar));
            }
        }

        return aTerms.build();
    }

    @Override
    public ReasoningOperator translate(final ExecutionContext theExecutionContext,
                                       final Operator theNode) throws TranslateException {
        return new CanonicalizeOperator(theExecutionContext, theNode, mIgnoreVars);
    }

    @Override
    public void estimate(final Costs.CostingContext theContextContext) {
        ReasoningCosts.estimate(this, theContextContext);
    }

    @Override
    public PlanNode copy() {
        // Reuses the current argument, ignore set, cost and cardinality, so the copy needs no
        // fresh estimate.
        return new CanonicalizePlanNode(getArg(), mIgnoreVars, getCost(), getCardinality());
    }

    @Override
    protected ReasoningNodeBuilder createBuilder() {
        // Preloads the ignore set so that a node rebuilt through the builder keeps the same
        // exclusions.
        return new CanonicalizePlanNode.Builder().ignore(mIgnoreVars);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        // Only the runtime type is checked here; the ignore set is not compared in this method.
        return theObj instanceof CanonicalizePlanNode;
    }

    @Override
    public SortType getSortType() {
        return getArg().getSortType();
    }

    @Override
    public String toString() {
        // Prints the assured variables inherited from the argument, not the ignore set or the
        // rewritten terms.
        return "Canonicalize(" + getAssuredVars() + ")";
    }

    static class Builder extends AbstractReasoningNodeBuilder {

        /**
         * Variables identifiers which should not be rewritten, even if they're subject to SameAs
         */
        private ImmutableSet<Integer> mIgnoreVars;

        @Override
        protected CanonicalizePlanNode createNode() {
            return new CanonicalizePlanNode(mArg, mIgnoreVars, mCost, mCardinality);
        }

        /**
         * Set of variables of the node which should not be rewritten
         */
        public Builder ignore(final ImmutableSet<Integer> theVars) {
            // Stores an immutable copy, so later changes to the caller's set do not affect the
            // node being built.
            mIgnoreVars = ImmutableSet.copyOf(theVars);

            return this;
        }
    }

    public static CanonicalizePlanNode create(final BindingPlanNode theArg) {
        // With an empty ignore set, every variable of the argument becomes a term to rewrite.
        return create(theArg, ImmutableSet.of());
    }

    public static CanonicalizePlanNode create(final BindingPlanNode theArg, Set<Integer> theIgnoreVars) {
        // The cast relies on createNode in this Builder always returning a CanonicalizePlanNode.
        return (CanonicalizePlanNode) new CanonicalizePlanNode.Builder().ignore(ImmutableSet.copyOf(theIgnoreVars))
                                                                        .type(ReasoningOperatorType.Canonicalize)
                                                                        .arg(theArg)
                                                                        .build();
    }
}
