package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.plan.PlanNode;

import java.util.Set;

/**
 * Selects a subset of the nodes of a scope (a sub-scope), e.g. the connected group of patterns
 * with the smallest estimated cardinality.
 */
interface SubScopeSelector {

	/**
	 * Selects the sub-scope of the given nodes.
	 *
	 * @param theScope       the nodes of the scope
	 * @param theCancelPoint checked during the search
	 * @return the selected nodes, empty if none qualifies
	 */
	Set<PlanNode> select(Iterable<? extends PlanNode> theScope, CancelCheck theCancelPoint);
}
