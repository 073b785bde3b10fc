/*
 * Declares the contract of a plan node that keeps only the bindings of its single argument that
 * satisfy a constraint expression. The node exposes its constraint and the variables it refers to,
 * and is rebuilt or modified through a matching builder. The builder narrows the return types of
 * the inherited unary-builder setters, so calls can be chained without casts, and adds setters for
 * the constraint and for the assured variables.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>A {@link PlanNode} that filters out bindings from its argument</p>
 *
 */
public interface FilterPlanNode extends UnaryPlanNode {

	@Override
	FilterPlanNodeBuilder toBuilder();

	@Override
	FilterPlanNode copy();

	Expression getConstraint();

	/**
	 * Returns the variables referenced by the constraint, as opposed to all the variables the node
	 * produces.
	 */
	Set<Integer> vars();

    /**
     * <p>A builder for {@link FilterPlanNode}s</p>
     *
     */
    interface FilterPlanNodeBuilder extends UnaryPlanNodeBuilder<FilterPlanNode> {

        FilterPlanNodeBuilder constraint(Expression theConstraint);

        Expression getConstraint();

        @Override
        FilterPlanNodeBuilder arg(PlanNode theArg);

        @Override
        FilterPlanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        FilterPlanNodeBuilder cost(double theCost);
        
        /**
         * Overrides the assured variables the built node reports; when this is not called, the
         * argument's assured variables are used.
         */
        FilterPlanNodeBuilder assuredVars(ImmutableSet<Integer> theAssuredVars);
    }
}
