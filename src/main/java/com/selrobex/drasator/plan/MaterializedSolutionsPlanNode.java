package com.selrobex.drasator.plan;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

/**
 * Contains solutions for a precalculated solution set.
 */
public interface MaterializedSolutionsPlanNode extends PlanNode {
	/**
	 * Returns the materialized solutions for this node.
	 *
	 * @return the solutions.
	 */
	CloseableIterator<Solution> getMaterializedSolutions();

	/**
	 * Returns an ID that can be used to identify this materialized set.
	 *
	 * @return the id.
	 */
	Object getId();

	/**
	 * Returns the plan node the solutions are materialized from.
	 *
	 * @return the source.
	 */
	PlanNode getSource();

	/**
	 * Narrowed return types let callers use the materialized builder and copy without a cast.
	 */
	@Override
	MaterializedSolutionsPlanNodeBuilder toBuilder();

	@Override
	MaterializedSolutionsPlanNode copy();

	/**
	 * Every setter returns the builder, so calls can be chained before building.
	 */
	interface MaterializedSolutionsPlanNodeBuilder extends PlanNodeBuilder<MaterializedSolutionsPlanNode> {
		MaterializedSolutionsPlanNodeBuilder source(PlanNode source);

		MaterializedSolutionsPlanNodeBuilder id(Object id);

		MaterializedSolutionsPlanNodeBuilder sortKey(int sortKey);

		MaterializedSolutionsPlanNodeBuilder solutions(SolutionSequence solutions);
	}
}
