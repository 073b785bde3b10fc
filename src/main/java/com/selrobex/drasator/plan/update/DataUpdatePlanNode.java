/*
 * Common view of the INSERT DATA and DELETE DATA nodes. toBuilder returns a wildcard builder that
 * the two subinterfaces narrow to their own node type.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Statement;

import java.util.Set;

/**
 * INSERT DATA or DELETE DATA: a fixed set of statements added or removed.
 */
public interface DataUpdatePlanNode extends UpdatePlanNode {

	/**
	 * @return the statements
	 */
	Set<Statement> getGraph();

	/**
	 * @return the dataset of the update
	 */
	UpdateQueryDataset getActiveGraph();

	@Override
	DataUpdatePlanNodeBuilder<? extends DataUpdatePlanNode> toBuilder();
}
