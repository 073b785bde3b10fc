/*
 * Contract for a unary plan node that binds variables through reasoning over its child or its
 * terms. During planning, estimate is called once the child's estimates exist, and translate later
 * stacks the node's operator on top of the operator already built for the child. toBuilder gives
 * the reasoning-specific builder, so a changed node keeps its terms and reasoning kind.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A node that applies reasoning to the solutions of its child (or to its terms).
 */
public interface ReasoningPlanNode extends UnaryPlanNode, BindingPlanNode {

	/**
	 * @return the terms the reasoning is about
	 */
	ImmutableList<QueryTerm> getTerms();

	/**
	 * The kind of reasoning this node applies, as set through ReasoningNodeBuilder.type.
	 */
	ReasoningOperatorType getReasoningOpType();

	/**
	 * Translates this node into the operator evaluating it over the operator of its child.
	 *
	 * @param theExecutionContext the context of the execution
	 * @param theArg              the operator of the child
	 * @return the operator
	 * @throws TranslateException if the node cannot be translated
	 */
	Operator translate(ExecutionContext theExecutionContext, Operator theArg) throws TranslateException;

	/**
	 * Sets the estimated cost and cardinality of this node, once those of its child are set.
	 *
	 * @param theContext the context of the costing
	 */
	void estimate(Costs.CostingContext theContext);

	/**
	 * @return whether the solutions of this node may hold duplicates; by default they may, since a statement can be
	 * inferred in several ways
	 */
	default boolean hasDuplicates() {
		return true;
	}

	/**
	 * Narrowed so callers can change the terms or the reasoning type without casting.
	 */
	@Override
	ReasoningNodeBuilder toBuilder();
}
