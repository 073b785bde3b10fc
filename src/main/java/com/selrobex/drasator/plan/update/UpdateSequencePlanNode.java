/*
 * Holds the operations of one update request in order, plus the request's namespaces; its builder
 * sets both.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.drasator.stark.Namespaces;

import java.util.List;

/**
 * A SPARQL Update request: its operations, run in order.
 */
public interface UpdateSequencePlanNode extends UpdatePlanNode {

	/**
	 * The operations in the order they run.
	 */
	List<UpdatePlanNode> getUpdates();

	/**
	 * @return the namespaces of the request
	 */
	Namespaces getNamespaces();

	@Override
	UpdateSequencePlanNodeBuilder toBuilder();

	interface UpdateSequencePlanNodeBuilder extends PlanNodeBuilder<UpdateSequencePlanNode> {

		UpdateSequencePlanNodeBuilder namespaces(Namespaces theNamespaces);

		/**
		 * Accepts any Iterable of operations.
		 */
		UpdateSequencePlanNodeBuilder updates(Iterable<UpdatePlanNode> theUpdates);
	}
}
