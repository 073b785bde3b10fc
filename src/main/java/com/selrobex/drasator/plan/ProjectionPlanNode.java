/*
 * Projects its child's solutions onto a Projection. It binds variables of its own, keeps an
 * explicitly set sort order and counts as a solution modifier. Its builder adds the projection to
 * the sort, child, cost and cardinality setters.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * The projection of its child's solutions to the variables and expressions of a {@link Projection}.
 */
public interface ProjectionPlanNode extends ConstantSortedPlanNode, BindingPlanNode, SolutionModifierPlanNode {

	Projection getProjection();

	@Override
	ProjectionPlanNodeBuilder toBuilder();

	@Override
	ProjectionPlanNode copy();

	interface ProjectionPlanNodeBuilder extends ConstantSortedPlanNodeBuilder<ProjectionPlanNode> {

		@Override
		ProjectionPlanNodeBuilder sortType(SortType theSortType);

		@Override
		ProjectionPlanNodeBuilder arg(PlanNode theNode);

		@Override
		ProjectionPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		ProjectionPlanNodeBuilder cost(double theCost);

		/**
		 * The value set here is read back through getProjection.
		 */
		ProjectionPlanNodeBuilder projection(Projection theProjection);

		Projection getProjection();
	}
}
