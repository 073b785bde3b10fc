/*
 * Plan node expanding the array given by its source expression into one solution per element. The
 * target variable and the source are set together through unnest, and an optional index variable
 * is set through index. The builder's getters read the target variable and the source back before
 * build.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * Unnests an array: for each solution of its child, one solution per element of the array given by the source
 * expression, with the element bound to the target variable (and its position to the index variable, if any).
 */
public interface UnnestPlanNode extends UnaryPlanNode {

	/**
	 * Id of the variable each array element is bound to.
	 */
	int getTargetVar();

	/**
	 * @return the variable bound to the position of the element, or -1
	 */
	int getIndexVar();

	Expression getSource();

	@Override
	UnnestPlanNodeBuilder toBuilder();

	@Override
	UnnestPlanNode copy();

	interface UnnestPlanNodeBuilder extends UnaryPlanNodeBuilder<UnnestPlanNode> {

		/**
		 * Sets the target variable and the source expression together, in a single call.
		 */
		UnnestPlanNodeBuilder unnest(int theVar, Expression theSource);

		UnnestPlanNodeBuilder index(int theVar);

		@Override
		UnnestPlanNodeBuilder arg(PlanNode theNode);

		@Override
		UnnestPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		UnnestPlanNodeBuilder cost(double theCost);

		int getTargetVar();

		Expression getSource();
	}
}
