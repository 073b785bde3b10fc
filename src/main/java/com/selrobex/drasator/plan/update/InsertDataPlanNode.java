/*
 * Narrows toBuilder so that its builder produces InsertDataPlanNode.
 */
package com.selrobex.drasator.plan.update;

/**
 * INSERT DATA: adds a fixed set of statements.
 */
public interface InsertDataPlanNode extends DataUpdatePlanNode {

	@Override
	DataUpdatePlanNodeBuilder<InsertDataPlanNode> toBuilder();
}
