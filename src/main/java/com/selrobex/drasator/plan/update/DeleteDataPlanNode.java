/*
 * Narrows toBuilder so that its builder produces DeleteDataPlanNode.
 */
package com.selrobex.drasator.plan.update;

/**
 * DELETE DATA: removes a fixed set of statements.
 */
public interface DeleteDataPlanNode extends DataUpdatePlanNode {

	@Override
	DataUpdatePlanNodeBuilder<DeleteDataPlanNode> toBuilder();
}
