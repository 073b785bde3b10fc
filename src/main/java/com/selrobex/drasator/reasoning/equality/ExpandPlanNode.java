/*
 * A plan node that marks one variable of its argument for expansion under sameAs and translates to
 * an ExpandUnderSameAsOperator for that variable. Cost, cardinality and every variable grouping
 * are copied from the argument when the node is constructed, and estimate can later refine them
 * through ReasoningCosts. The Builder fixes the operator type and carries the variable id.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.reasoning.blackout.ReasoningCosts;

import shadow.com.google.common.google.common.collect.ImmutableList;

final class ExpandPlanNode extends AbstractReasoningPlanNode {

    private final int mVar;

    ExpandPlanNode(PlanNode theArg, int theVar) {
        // The single query term is the expanded variable. The argument's cost and cardinality are
        // taken as a starting estimate.
        super(theArg, ImmutableList.of(Expressions.variable(theVar)), ReasoningOperatorType.Expand, theArg.getCost(), theArg.getCardinality(), theArg.getSubjectVars(), theArg.getPredicateVars(),theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
        mVar = theVar;
    }

    @Override
    protected ReasoningNodeBuilder createBuilder() {
        return new Builder().var(mVar);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        // Including the variable in the check makes Expand(1) and Expand(2) over the same argument
        // distinct.
        return theObj instanceof ExpandPlanNode && (((ExpandPlanNode)theObj).mVar == mVar);
    }

    @Override
    public ReasoningOperator translate(ExecutionContext theExecutionContext, Operator theNode) throws TranslateException {
        return new ExpandUnderSameAsOperator(theExecutionContext, theNode, mVar);
    }

    @Override
    public PlanNode copy() {
        // Unlike a constructor given explicit values, this copy takes its cost and cardinality
        // from the argument again, so refined estimates on this node are not carried over.
        return new ExpandPlanNode(getArg(), mVar);
    }

    @Override
    public String toString() {
        return "Expand(" + mVar + ")";
    }

    @Override
    public void estimate(Costs.CostingContext theContextContext) {
        ReasoningCosts.estimate(this, theContextContext);
    }

    static final class Builder extends AbstractReasoningNodeBuilder {

        /**
         * Stays 0 unless var is called before build.
         */
        private int mVar;

        public Builder() {
            // Sets the type when the builder is created, so callers only need to provide the
            // argument and the variable.
            super.type(ReasoningOperatorType.Expand);
        }

        Builder var(int theVar) {
            mVar = theVar;
            return this;
        }

        @Override
        protected ReasoningPlanNode createNode() {
            return new ExpandPlanNode(mArg, mVar);
        }
    }
}
