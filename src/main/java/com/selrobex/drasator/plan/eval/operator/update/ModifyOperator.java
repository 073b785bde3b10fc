/*
 * Exposes the parts of a DELETE/INSERT WHERE update: the two projection templates, the WHERE plan
 * and the dataset they act on.
 */
package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;

/**
 * The operator for DELETE/INSERT ... WHERE.
 */
public interface ModifyOperator extends UpdateOperator {

	ProjectionPlanNode getDelete();

	ProjectionPlanNode getInsert();

	PlanNode getWhere();

	UpdateQueryDataset getDataset();
}
