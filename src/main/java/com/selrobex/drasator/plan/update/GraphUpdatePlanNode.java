/*
 * Shared view of the graph management operations: source and destination graphs, the SILENT flag
 * and options. toBuilder returns a wildcard builder that each subinterface narrows to its own
 * builder type.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.drasator.stark.Resource;

/**
 * An update operation on whole graphs: LOAD, CLEAR, CREATE, ADD, MOVE, COPY.
 */
public interface GraphUpdatePlanNode extends UpdatePlanNode {

	/**
	 * @return the graph the operation reads (or, for CLEAR and CREATE, the graph it acts on)
	 */
	Resource getSourceGraph();

	/**
	 * @return the graph the operation writes, or null
	 */
	Resource getDestinationGraph();

	/**
	 * @return whether errors of the operation are ignored (SILENT)
	 */
	boolean isSilent();

	/**
	 * @return the options of the operation
	 */
	Options getOptions();

	@Override
	GraphUpdatePlanNodeBuilder<? extends GraphUpdatePlanNode> toBuilder();
}
