/*
 * Exposes the parts of a DELETE/INSERT ... WHERE operation: the two templates as projections, the
 * where clause as a plan node and the update's dataset. Its builder sets each of them.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.selrobex.drasator.plan.ProjectionPlanNode;

/**
 * DELETE/INSERT ... WHERE: for each solution of the where clause, the statements of the delete template are removed
 * and those of the insert template are added.
 */
public interface ModifyPlanNode extends UpdatePlanNode {

	/**
	 * @return the insert template, as a projection of subject, predicate, object and context, or null
	 */
	ProjectionPlanNode getInsert();

	/**
	 * @return the delete template, as a projection of subject, predicate, object and context, or null
	 */
	ProjectionPlanNode getDelete();

	/**
	 * The pattern whose solutions feed both templates.
	 */
	PlanNode getWhere();

	UpdateQueryDataset getDataset();

	@Override
	ModifyPlanNodeBuilder toBuilder();

	interface ModifyPlanNodeBuilder extends PlanNodeBuilder<ModifyPlanNode> {

		ModifyPlanNodeBuilder insert(ProjectionPlanNode theInsertProjection);

		ModifyPlanNodeBuilder delete(ProjectionPlanNode theDeleteProjection);

		ModifyPlanNodeBuilder where(PlanNode theNode);

		/**
		 * Takes the same dataset type that getDataset returns.
		 */
		ModifyPlanNodeBuilder activeGraph(UpdateQueryDataset theDataset);
	}
}
