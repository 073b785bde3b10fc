package com.selrobex.drasator.plan.eval.operator.update;

import com.drasator.stark.Resource;

/**
 * An operator for an update on whole graphs: LOAD, CLEAR, CREATE, ADD, MOVE, COPY.
 */
public interface GraphUpdateOperator extends UpdateOperator {

	/**
	 * @return whether errors of the operation are ignored (SILENT)
	 */
	boolean isSilent();

	/**
	 * @return the graph the operation writes, or null
	 */
	Resource getDestinationGraph();

	/**
	 * @return the graph the operation reads (or, for CLEAR and CREATE, the graph it acts on)
	 */
	Resource getSourceGraph();
}
