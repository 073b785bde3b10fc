package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Set;

/**
 * A key for an estimation cache
 *
 * The keys need to be immutable and hashable
 *
 */
public interface EstimationKey {
	/**
	 * Return nodes representing the subquery
	 *
	 * @return nodes for which to provide estimation
	 */
	Set<? extends PlanNode> nodes();
}
